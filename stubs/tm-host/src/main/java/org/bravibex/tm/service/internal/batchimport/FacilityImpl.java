/* Stand-in for the test-management host: the facility that writes imported requirements to the libraries. */
package org.bravibex.tm.service.internal.batchimport;

import java.util.Arrays;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.core.foundation.lang.PathUtils;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementFolder;
import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.service.importer.ImportMode;
import org.bravibex.tm.service.importer.ImportStatus;
import org.bravibex.tm.service.importer.LogEntry;
import org.bravibex.tm.service.internal.batchimport.instruction.RequirementVersionInstruction;
import org.bravibex.tm.service.internal.batchimport.instruction.targets.RequirementTarget;
import org.bravibex.tm.service.internal.batchimport.instruction.targets.RequirementVersionTarget;
import org.bravibex.tm.service.internal.requirement.RequirementLibraryTree;

/**
 * Executes requirement import instructions against the requirement libraries. A failure is written to the
 * instruction's log as a FAILURE entry (message key and arguments) instead of being thrown, so the other
 * instructions and the caller's transaction go on.
 */
@Component
@Transactional
public class FacilityImpl {

	static final String MALFORMED_PATH = "tm-host.import.error.path.malformed";
	static final String OTHER_PROJECT = "tm-host.import.error.path.project";
	static final String ALREADY_EXISTS = "tm-host.import.error.requirement.exists";
	static final String NOT_FOUND = "tm-host.import.error.requirement.not-found";

	private final RequirementLibraryTree tree;

	@PersistenceContext
	private EntityManager entityManager;

	public FacilityImpl(RequirementLibraryTree tree) {
		this.tree = tree;
	}

	/**
	 * Executes the instruction in the project according to its mode.
	 */
	public void execute(RequirementVersionInstruction instruction, Project project) {
		if (instruction.getMode() == ImportMode.CREATE) {
			createRequirementVersion(instruction, project);
		} else {
			updateRequirementVersion(instruction, project);
		}
	}

	/**
	 * Creates, at the target path (creating missing folders), a requirement whose current version is the
	 * instruction's version, named after the last element of the path. The instruction's version and its
	 * requirement are the objects stored.
	 */
	public void createRequirementVersion(RequirementVersionInstruction instruction, Project project) {
		RequirementVersionTarget target = instruction.getTarget();
		List<String> names = target.getPath() == null ? List.of() : PathUtils.splitPath(target.getPath());
		if (names.size() < 2) {
			fail(instruction, MALFORMED_PATH, target.getPath());
			return;
		}
		if (!names.getFirst().equals(project.getName())) {
			fail(instruction, OTHER_PROJECT, target.getPath(), project.getName());
			return;
		}
		RequirementFolder folder = tree.mkdirs(project, names.subList(1, names.size() - 1));
		String name = names.getLast();
		if (tree.findRequirement(project, folder, name) != null) {
			fail(instruction, ALREADY_EXISTS, target.getPath());
			return;
		}
		RequirementVersion version = instruction.getRequirementVersion();
		Requirement requirement = version.getRequirement();
		version.setName(name);
		version.setVersionNumber(target.getVersion());
		writeContent(instruction, version);
		requirement.moveTo(project, folder);
		entityManager.persist(requirement);
	}

	/**
	 * Overwrites the current version of the existing requirement (found by remote key and synchronisation,
	 * else by target path) with the instruction's content.
	 */
	public void updateRequirementVersion(RequirementVersionInstruction instruction, Project project) {
		Requirement requirement = findExisting(instruction.getTarget().getRequirement());
		if (requirement == null) {
			fail(instruction, NOT_FOUND, instruction.getTarget().getPath());
			return;
		}
		RequirementVersion current = requirement.getCurrentVersion();
		current.copyContentFrom(instruction.getRequirementVersion());
		writeContent(instruction, current);
	}

	private Requirement findExisting(RequirementTarget target) {
		if (target.getRemoteKey() != null && target.getRemoteSynchronisationId() != null) {
			List<Requirement> found = entityManager.createQuery("select e.requirement from RequirementSyncExtender e "
				+ "where e.remoteReqId = :key and e.remoteSynchronisation.id = :syncId", Requirement.class)
				.setParameter("key", target.getRemoteKey())
				.setParameter("syncId", target.getRemoteSynchronisationId())
				.getResultList();
			if (!found.isEmpty()) {
				return found.getFirst();
			}
		}
		return target.getPath() == null ? null : tree.findRequirement(target.getPath());
	}

	private static void writeContent(RequirementVersionInstruction instruction, RequirementVersion version) {
		version.getCustomFields().putAll(instruction.getCustomFields());
		if (instruction.getMilestones() != null) {
			version.setMilestones(Arrays.asList(instruction.getMilestones()));
		}
	}

	private static void fail(RequirementVersionInstruction instruction, String i18nKey, Object... args) {
		instruction.getLogTrain().addEntry(new LogEntry(instruction.getTarget(), ImportStatus.FAILURE, i18nKey, args));
	}
}
