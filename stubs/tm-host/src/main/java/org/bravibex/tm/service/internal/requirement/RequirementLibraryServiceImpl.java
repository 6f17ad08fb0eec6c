/* Stand-in for the test-management host: the requirement library services over the JPA store. */
package org.bravibex.tm.service.internal.requirement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.core.foundation.lang.PathUtils;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementFolder;
import org.bravibex.tm.service.internal.library.EntityPathHeaderService;
import org.bravibex.tm.service.internal.library.HibernatePathService;
import org.bravibex.tm.service.requirement.RequirementLibraryNavigationService;

/**
 * Folders, moves and paths of the requirement libraries, all in the path form of {@link PathUtils}.
 */
@Service
@Transactional
public class RequirementLibraryServiceImpl implements RequirementLibraryNavigationService, HibernatePathService, EntityPathHeaderService {

	private final RequirementLibraryTree tree;

	@PersistenceContext
	private EntityManager entityManager;

	public RequirementLibraryServiceImpl(RequirementLibraryTree tree) {
		this.tree = tree;
	}

	@Override
	public Long mkdirs(String folderPath) {
		List<String> names = PathUtils.splitPath(folderPath);
		if (names.size() < 2) {
			throw new IllegalArgumentException("No folder in path '" + folderPath + "'");
		}
		Project project = tree.findProject(names.getFirst());
		if (project == null) {
			throw new IllegalArgumentException("No project named '" + names.getFirst() + "' (path '" + folderPath + "')");
		}
		return tree.mkdirs(project, names.subList(1, names.size())).getId();
	}

	@Override
	public String getPathAsString(Long folderId) {
		RequirementFolder folder = findFolder(folderId);
		return tree.folderPath(folder.getProject(), folder);
	}

	@Override
	public void moveNodesToFolder(Long destinationFolderId, Long[] nodeIds) {
		RequirementFolder folder = findFolder(destinationFolderId);
		for (Long nodeId : nodeIds) {
			findRequirement(nodeId).moveTo(folder.getProject(), folder);
		}
	}

	@Override
	public String buildRequirementPath(Long requirementId) {
		return tree.requirementPath(findRequirement(requirementId));
	}

	@Override
	public Map<Long, String> buildRequirementPathsByIds(Collection<Long> requirementIds) {
		Map<Long, String> paths = new HashMap<>();
		for (Long id : requirementIds) {
			Requirement requirement = entityManager.find(Requirement.class, id);
			if (requirement != null) {
				paths.put(id, tree.requirementPath(requirement));
			}
		}
		return paths;
	}

	private RequirementFolder findFolder(Long folderId) {
		RequirementFolder folder = entityManager.find(RequirementFolder.class, folderId);
		if (folder == null) {
			throw new IllegalArgumentException("No requirement folder with id " + folderId);
		}
		return folder;
	}

	private Requirement findRequirement(Long requirementId) {
		Requirement requirement = entityManager.find(Requirement.class, requirementId);
		if (requirement == null) {
			throw new IllegalArgumentException("No requirement with id " + requirementId);
		}
		return requirement;
	}
}
