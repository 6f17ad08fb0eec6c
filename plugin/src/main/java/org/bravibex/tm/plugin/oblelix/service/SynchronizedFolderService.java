package org.bravibex.tm.plugin.oblelix.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RequirementFolder;
import org.bravibex.tm.domain.requirement.RequirementFolderSyncExtender;
import org.bravibex.tm.domain.requirement.RequirementFolderSyncExtenderType;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.controller.dto.RequirementFolderSyncExtenderDto;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.oblelix.repository.GitLabFolderSyncExtenderDao;
import org.bravibex.tm.service.requirement.RequirementLibraryNavigationService;

/**
 * This class is the engine of the synchronised folders tree. It is able to create on demand requirement
 * folders tree structure. It is also able to find remote sync folders in order to import requirements.
 */
@Service("squash.tm.plugin.oblelix.SynchronizedFolderService")
@Transactional
public class SynchronizedFolderService {

	private final GitLabFolderSyncExtenderDao gitLabFolderSyncExtenderDao;
	private final RequirementLibraryNavigationService requirementLibraryNavigationService;

	@PersistenceContext private EntityManager entityManager;

	public SynchronizedFolderService(GitLabFolderSyncExtenderDao gitLabFolderSyncExtenderDao, RequirementLibraryNavigationService requirementLibraryNavigationService) {
		this.gitLabFolderSyncExtenderDao = gitLabFolderSyncExtenderDao;
		this.requirementLibraryNavigationService = requirementLibraryNavigationService;
	}

	/**
	 * This method creates the root folder of the synchronised requirements tree in case it does not exist.
	 * If the root folder already exists, it returns the existing folder ID.
	 *
	 * @return root folder ID
	 */
	public Long prepareRootTargetFolder(RemoteSynchronisation remoteSynchronisation) {

		// An existing root extender wins over the path, so a changed synchronisation path does not
		// create a second root folder once the first has been registered.
		RequirementFolderSyncExtenderDto extender = gitLabFolderSyncExtenderDao.findRootReqFolderByRemoteSynchronisationId(remoteSynchronisation.getId());

		if (extender != null) {
			return extender.getRequirementFolderId();
		}

		String synchronisationPath = GitLabRemoteSynchronisation.getSynchronisationPath(remoteSynchronisation);
		Long newFolderId = createFolderOrGetId(synchronisationPath);
		// The extender is persisted after the folder exists, because it needs the folder entity
		// found by id.
		createSyncExtender(newFolderId, remoteSynchronisation, RequirementFolderSyncExtenderType.TARGET);

		return newFolderId;
	}

	/**
	 * This method retrieves the ID of the root folder for synchronized requirements associated with the given remote synchronization.
	 * If a synchronized folder extender does not exist for the provided synchronization, an exception is thrown.
	 *
	 * @param remoteSynchronisation The remote synchronization instance for which the root target folder ID is requested.
	 *                              This must not be null.
	 * @return The ID of the root target folder.
	 * @throws IllegalArgumentException If the provided remoteSynchronisation is null.
	 * @throws IllegalStateException If a synchronized folder extender is not found for the provided synchronization.
	 */
	public Long getRootTargetFolderId(RemoteSynchronisation remoteSynchronisation) {
		// Unlike prepareRootTargetFolder, this method never creates anything. A missing root is an
		// error state rather than a cue to create it.
		if (remoteSynchronisation == null) {
			throw new IllegalArgumentException("Expected a non-null remote synchronisation");
		}
		final RequirementFolderSyncExtenderDto extender = gitLabFolderSyncExtenderDao.findRootReqFolderByRemoteSynchronisationId(remoteSynchronisation.getId());
		if (extender == null) {
			throw new IllegalStateException("Expected a synchronised folder to exist for remote sync with ID " + remoteSynchronisation.getId());
		}
		return extender.getRequirementFolderId();
	}

	/**
	 * This method creates the tree structure of the synchronised requirements in case it does not exist.
	 */
	public void prepareSubFolders(GitLabRemoteSynchronisation gitLabRemoteSynchronisation, List<GitLabIssue> gitLabIssues) {

		Set<String> foldersToCreate = SyncedRequirementPathHelper.getTargetPaths(gitLabRemoteSynchronisation, gitLabIssues);

		// A hierarchy value with no case here leaves the tree unchanged, and a null value throws
		// NullPointerException in the switch.
		switch (gitLabRemoteSynchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION:
				createSubFoldersForIterations(foldersToCreate, gitLabRemoteSynchronisation, gitLabIssues);
				break;
			case MILESTONE:
				createSubFoldersForMilestones(foldersToCreate, gitLabRemoteSynchronisation, gitLabIssues);
				break;
			case TREE:
				createSubFoldersForTree(gitLabRemoteSynchronisation, foldersToCreate);
				break;
			default:
				break;
		}

	}

	private void createSubFoldersForIterations(Set<String> foldersToCreate, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, List<GitLabIssue> gitLabIssues) {

		// Several issues can share an iteration. Only the first issue whose iteration folder path
		// equals this folder supplies the remote id. If no issue matches, no folder or extender is
		// created for that path.
		foldersToCreate.forEach(folder -> {

			// Retrieve iteration ID
			Optional<String> iterationId = gitLabIssues.stream()
				.map(GitLabIssue::getIteration)

				// We need to ensure that the folder path corresponds to the iteration first issue tree path
				.filter(iteration -> Objects.nonNull(iteration) && folder.equals(iteration.getIterationFolderPath()))
				.map(iteration -> extractIdAsStringFromGitLabId(iteration.getId()))
				.findFirst();

			// Then proceed the use case
			iterationId.ifPresent(remoteId -> {

				RequirementFolderSyncExtenderDto extender = gitLabFolderSyncExtenderDao.findSprintReqFolderByRemoteSyncIdAndRemoteSprintId(gitLabRemoteSynchronisation.getRemoteSynchronisation().getId(), remoteId);
				// An existing SPRINT extender for this remote id means the folder was already
				// registered, so nothing is created even if the folder was since renamed or moved
				// locally.
				if (extender == null) {
					String folderPath = getFolderPath(gitLabRemoteSynchronisation, folder);
					// The folder may already exist without an extender, in which case mkdirs
					// returns its id and a new extender is attached to it.
					Long newFolderId = createFolderOrGetId(folderPath);
					createSyncExtender(newFolderId, remoteId, gitLabRemoteSynchronisation.getRemoteSynchronisation(), RequirementFolderSyncExtenderType.SPRINT);
				}
			});

		});
	}

	private void createSubFoldersForMilestones(Set<String> foldersToCreate, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, List<GitLabIssue> gitLabIssues) {

		foldersToCreate.forEach(folder -> {

			// Retrieve milestone ID
			Optional<String> milestoneId = gitLabIssues.stream()
				.map(GitLabIssue::getMilestone)

				// We need to ensure that the folder path corresponds to the milestone title for path first issue tree path
				.filter(milestone -> Objects.nonNull(milestone) && folder.equals(milestone.getTitleForPath()))
				.map(milestone -> extractIdAsStringFromGitLabId(milestone.getId()))
				.findFirst();

			// Then proceed the use case
			milestoneId.ifPresent(remoteId -> {

				// Milestone folders are looked up and recorded with the SPRINT extender type, the
				// same as iteration folders. A milestone and an iteration with the same numeric
				// remote id under one synchronisation would therefore match the same extender.
				RequirementFolderSyncExtenderDto extender = gitLabFolderSyncExtenderDao.findSprintReqFolderByRemoteSyncIdAndRemoteSprintId(gitLabRemoteSynchronisation.getRemoteSynchronisation().getId(), remoteId);
				String folderPath = getFolderPath(gitLabRemoteSynchronisation, folder);

				if (extender == null) {
					Long newFolderId = createFolderOrGetId(folderPath);
					createSyncExtender(newFolderId, remoteId, gitLabRemoteSynchronisation.getRemoteSynchronisation(), RequirementFolderSyncExtenderType.SPRINT);
				}
			});
		});

	}

	private void createSubFoldersForTree(GitLabRemoteSynchronisation gitLabRemoteSynchronisation, Set<String> foldersToCreate) {

		// Tree mode creates folders only and records no extender, so these folders are not tracked
		// per remote entity.
		foldersToCreate.forEach(folder -> {
			String folderPath = getFolderPath(gitLabRemoteSynchronisation, folder);
			createFolderOrGetId(folderPath);
		});

	}

	private String getFolderPath(GitLabRemoteSynchronisation gitLabRemoteSynchronisation, String folder) {
		// Target paths are relative to the synchronisation path. For example, "Project/Sync" and
		// "Sprint 3" give "Project/Sync/Sprint 3".
		return "%s/%s".formatted(gitLabRemoteSynchronisation.getSynchronisationPath(), folder);
	}

	/**
	 * This method creates the target folder depending on the folder path.
	 * If a folder already exists for the given path, it will not be created and the existing folder ID will be returned.
	 * @return created folder ID
	 */
	public Long createFolderOrGetId(String folderPath) {
		return requirementLibraryNavigationService.mkdirs(folderPath);
	}

	public void createSyncExtender(Long folderId, RemoteSynchronisation remoteSynchronisation, RequirementFolderSyncExtenderType type) {
		// Root TARGET extenders carry no remote folder id. Only SPRINT extenders store one.
		createSyncExtender(folderId, null, remoteSynchronisation, type);
	}

	public void createSyncExtender(Long folderId, String remoteFolderId, RemoteSynchronisation remoteSynchronisation, RequirementFolderSyncExtenderType type) {

		// The folder id comes from mkdirs in the same transaction, so find is expected to return
		// the managed folder. A null result would be persisted as an extender without a folder.
		RequirementFolder requirementFolder = entityManager.find(RequirementFolder.class, folderId);
		RequirementFolderSyncExtender syncExtender = new RequirementFolderSyncExtender();

		syncExtender.setRequirementFolder(requirementFolder);
		syncExtender.setType(type);
		syncExtender.setRemoteFolderId(remoteFolderId);
		syncExtender.setRemoteSynchronisation(remoteSynchronisation);

		entityManager.persist(syncExtender);
	}

	/**
	 * Extracts the last part of the GitLab ID, which typically represents the unique identifier
	 * of the resource in GitLab.
	 * @param gitLabId the full GitLab ID string.
	 * @return the last segment of the GitLab ID as a string.
	 */
	public static String extractIdAsStringFromGitLabId(final String gitLabId) {

		String[] parts = gitLabId.split("/");

		return parts[parts.length - 1];
	}


}
