/*
 * Keeps synchronized requirements in the folder that their issue maps to. It builds a
 * requirement's expected path from the issue title under the root folder, turns folder ids into
 * slash paths, and moves a requirement node into a group folder that is created when missing.
 * moveMisplacedRequirements covers issues the importer did not process: for each remote key it
 * loads the extender, and when the issue is present the shared hierarchy helper decides whether to
 * move it. The importer calls updateRequirementPath, buildRequirementPath and getFolderPath
 * directly.
 */
package org.bravibex.tm.plugin.oblelix.service;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.service.finder.RemoteRequirementFinder;
import org.bravibex.tm.service.internal.library.HibernatePathService;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.requirement.RequirementLibraryNavigationService;

/**
 * Dedicated service in charge of managing folder hierarchy for requirements
 */
@Service("squash.tm.plugin.oblelix.RequirementMover")
@Transactional
public class RequirementMover {

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;

	private final HibernatePathService hibernatePathService;
	private final RequirementLibraryNavigationService requirementLibraryNavigationService;

	private final SynchronizedFolderService synchronizedFolderService;

	public RequirementMover(RequirementSyncExtenderDao requirementSyncExtenderDao, HibernatePathService hibernatePathService,
		RequirementLibraryNavigationService requirementLibraryNavigationService, SynchronizedFolderService synchronizedFolderService) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
		this.hibernatePathService = hibernatePathService;
		this.requirementLibraryNavigationService = requirementLibraryNavigationService;
		this.synchronizedFolderService = synchronizedFolderService;
	}

	// This method only moves requirement items elsewhere
	public void moveMisplacedRequirements(GitLabRemoteSynchronisation synchronisation, Map<String, Optional<GitLabIssue>> unprocessedGitLabIssues) {

		unprocessedGitLabIssues.forEach((key, gitLabIssue) -> moveUnprocessedRequirementIfNecessary(key, synchronisation, gitLabIssue));

	}

	/**
	 * An extender is expected to exist for the key, since its requirement id is read before the
	 * Optional is checked. An empty Optional leads to no move. The root folder path is resolved
	 * again for each entry.
	 */
	private void moveUnprocessedRequirementIfNecessary(String remoteKey, GitLabRemoteSynchronisation synchronisation, Optional<GitLabIssue> issue) {

		Long syncId = synchronisation.getRemoteSynchronisation().getId();
		RequirementSyncExtender extender = this.requirementSyncExtenderDao.retrieveByRemoteKeyAndSyncId(remoteKey, syncId);

		Long rootFolderId = this.synchronizedFolderService.getRootTargetFolderId(synchronisation.getRemoteSynchronisation());
		String rootFolderPath = this.getFolderPath(rootFolderId);

		Long requirementId = extender.getRequirement().getId();

		if (issue.isPresent()) {
			// Whether the remote issue changed since the last sync is passed as the helper's last
			// flag.
			boolean hasRemoteModification = RemoteRequirementFinder.hasRemoteModifications(issue.get(), extender);

			String currentPath = this.hibernatePathService.buildRequirementPath(requirementId);
			// Uses the shared helper so that the same "move" rules apply
			boolean shouldMove = RequirementHierarchyHelper.shouldMoveSyncedRequirement(
				synchronisation,
				rootFolderPath,
				currentPath,
				false,
				issue.get(),
				hasRemoteModification
			);

			if (shouldMove) {
				updateRequirementPath(issue.get(), synchronisation, extender, rootFolderPath);
			}
		}
	}

	private void moveRequirementToFolder(Long destinationFolderId, Long requirementId) {
		Long[] reqIds = Collections.singletonList(requirementId).toArray(Long[]::new);
		this.requirementLibraryNavigationService.moveNodesToFolder(destinationFolderId, reqIds);
	}

	/**
	 * The destination is the group folder derived from the issue under the root path;
	 * createFolderOrGetId gives its id, creating it when missing, and then the single requirement
	 * node is moved there.
	 */
	public void updateRequirementPath(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation,
									  RequirementSyncExtender extender, String rootFolderPath) {
		Long requirementId = extender.getRequirement().getId();

		String newParentFolderPath = SyncedRequirementPathHelper.buildGroupFolderPath(gitLabRemoteSynchronisation, gitLabIssue, rootFolderPath);

		Long destinationFolderId = this.synchronizedFolderService.createFolderOrGetId(newParentFolderPath);

		moveRequirementToFolder(destinationFolderId, requirementId);
	}

	public String buildRequirementPath(GitLabRemoteSynchronisation synchronisation, GitLabIssue gitLabIssue, String rootFolderPath) {
		String targetVersionName = gitLabIssue.getTitle();
		String escapedVersionName = targetVersionName.replace("/", "\\/");

		return SyncedRequirementPathHelper.buildRequirementPath(synchronisation, gitLabIssue, escapedVersionName, rootFolderPath);
	}

	public String getFolderPath(Long folderId) {
		return fixGetPathAsString(this.requirementLibraryNavigationService.getPathAsString(folderId));
	}

	/**
	 * A single replaceAll does not collapse every run of slashes, so it repeats until none is
	 * left: "///" becomes "//" after one pass and "/" after the second.
	 */
	private String fixGetPathAsString(String pathAsString) {
		while (pathAsString.contains("//")) {
			pathAsString = pathAsString.replaceAll("//", "/");
		}

		return pathAsString;
	}
}
