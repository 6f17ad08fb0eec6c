/* Stand-in for the test-management host: the requirement library trees, read and grown through JPA. */
package org.bravibex.tm.service.internal.requirement;

import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Component;
import org.bravibex.tm.core.foundation.lang.PathUtils;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementFolder;

/**
 * Navigation in the requirement library of each project: a tree of folders and requirements whose root
 * nodes have no parent folder. Paths are those of {@link PathUtils}: {@code /<project>/<folder>/.../<node>}.
 * Runs in the caller's transaction and throws nothing on a lookup that finds nothing.
 */
@Component
public class RequirementLibraryTree {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * The project with that name, or null.
	 */
	public Project findProject(String name) {
		return entityManager.createQuery("select p from Project p where p.name = :name order by p.id", Project.class)
			.setParameter("name", name)
			.getResultStream().findFirst().orElse(null);
	}

	/**
	 * The folder with that name directly under the parent (null: the library root) of the project, or null.
	 */
	public RequirementFolder findFolder(Project project, RequirementFolder parent, String name) {
		String parentClause = parent == null ? "f.parent is null" : "f.parent = :parent";
		var query = entityManager.createQuery("select f from RequirementFolder f where f.project = :project and "
			+ parentClause + " and f.name = :name order by f.id", RequirementFolder.class)
			.setParameter("project", project)
			.setParameter("name", name);
		if (parent != null) {
			query.setParameter("parent", parent);
		}
		return query.getResultStream().findFirst().orElse(null);
	}

	/**
	 * The requirement with that name directly in the folder (null: the library root) of the project, or null.
	 */
	public Requirement findRequirement(Project project, RequirementFolder folder, String name) {
		String folderClause = folder == null ? "r.folder is null" : "r.folder = :folder";
		var query = entityManager.createQuery("select r from Requirement r where r.project = :project and "
			+ folderClause + " order by r.id", Requirement.class)
			.setParameter("project", project);
		if (folder != null) {
			query.setParameter("folder", folder);
		}
		return query.getResultStream().filter(r -> name.equals(r.getName())).findFirst().orElse(null);
	}

	/**
	 * The folder at the given names under the project (names of folders, from the root), or null when one
	 * is missing.
	 */
	public RequirementFolder findFolder(Project project, List<String> folderNames) {
		RequirementFolder folder = null;
		for (String name : folderNames) {
			folder = findFolder(project, folder, name);
			if (folder == null) {
				return null;
			}
		}
		return folder;
	}

	/**
	 * The requirement at the path, or null when there is none.
	 */
	public Requirement findRequirement(String path) {
		List<String> names = PathUtils.splitPath(path);
		if (names.size() < 2) {
			return null;
		}
		Project project = findProject(names.getFirst());
		if (project == null) {
			return null;
		}
		List<String> folderNames = names.subList(1, names.size() - 1);
		RequirementFolder folder = folderNames.isEmpty() ? null : findFolder(project, folderNames);
		if (!folderNames.isEmpty() && folder == null) {
			return null;
		}
		return findRequirement(project, folder, names.getLast());
	}

	/**
	 * Creates the missing folders of the given names (from the root) in the project's library.
	 *
	 * @return the last folder
	 */
	public RequirementFolder mkdirs(Project project, List<String> folderNames) {
		RequirementFolder folder = null;
		for (String name : folderNames) {
			RequirementFolder child = findFolder(project, folder, name);
			if (child == null) {
				child = new RequirementFolder(project, folder, name);
				entityManager.persist(child);
			}
			folder = child;
		}
		return folder;
	}

	/**
	 * The path of the folder (of the library root when null) of the project.
	 */
	public String folderPath(Project project, RequirementFolder folder) {
		StringBuilder path = new StringBuilder();
		for (RequirementFolder f = folder; f != null; f = f.getParent()) {
			path.insert(0, "/" + PathUtils.escape(f.getName()));
		}
		return "/" + PathUtils.escape(project.getName()) + path;
	}

	/**
	 * The path of the requirement.
	 */
	public String requirementPath(Requirement requirement) {
		return folderPath(requirement.getProject(), requirement.getFolder()) + "/" + PathUtils.escape(requirement.getName());
	}
}
