package org.bravibex.tm.plugin.oblelix.service.finder;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bravibex.tm.domain.campaign.SprintRequirementSyncExtender;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.plugin.oblelix.domain.GitLabEntityHelper;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.internal.repository.SprintRequirementSyncExtenderDao;

/**
 * Splits incoming GitLab issues into those to create and those to update, by comparing them with
 * the sync extenders already persisted for one remote sync.
 */
public class RemoteRequirementFinder {

	/**
	 * This constant will be used to avoid updating when there's
	 * a tiny diff between currently persisted and incoming modification date
	 */
	private static final Duration UPDATE_INTERVAL_THRESHOLD = Duration.ofSeconds(1);

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;
	private final SprintRequirementSyncExtenderDao sprintRequirementSyncExtenderDao;

	public RemoteRequirementFinder(RequirementSyncExtenderDao requirementSyncExtenderDao, SprintRequirementSyncExtenderDao sprintRequirementSyncExtenderDao) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
		this.sprintRequirementSyncExtenderDao = sprintRequirementSyncExtenderDao;
	}

	/**
	 * This method will retrieve from given list of {@link GitLabIssue} 2 sets of {@link GitLabIssue}:
	 * <ul>
	 * <li>issues that need to be created given they've never been synchronized</li>
	 * <li>issues that exist but need to be updated (because they've been updated remotely since last synchronization)</li>
	 * </ul>
	 *
	 * @param gitLabIssues the list of {@link GitLabIssue} to examine
	 * @param remoteSyncId the ID of the remote sync that gitLabIssues comes from
	 * @return the result of the operation
	 */
	public Result findRemoteRequirementsToUpdate(List<GitLabIssue> gitLabIssues, long remoteSyncId) {
		Set<GitLabIssue> toUpdate = new HashSet<>();

		Set<GitLabIssue> toCreate = new HashSet<>();
		// Deduplicated by GitLabIssue equality; issues that need no write remain only in this set.
		Set<GitLabIssue> allIssues = new HashSet<>(gitLabIssues);

		Set<String> remoteKeys = gitLabIssues.stream()
				.map(GitLabEntityHelper::getKey)
				.collect(Collectors.toSet());
		// A single batched lookup keyed by remote key; issues sharing a key resolve to the same
		// extender.
		Map<String, RequirementSyncExtender> knownExtenders = requirementSyncExtenderDao.findByRemoteKeysAndSyncId(remoteKeys, remoteSyncId);

		for (GitLabIssue issue : gitLabIssues) {
			var remoteKey = GitLabEntityHelper.getKey(issue);
			var requirementSyncExtender = knownExtenders.get(remoteKey);

			// If currently persisted RequirementSyncExtender is null then that means
			// we still don't know any local RequirementVersion representing GitLabIssue issue so we
			// need to create it.
			if (requirementSyncExtender == null) {
				toCreate.add(issue);
				continue;
			}

			// If we get there we already know we have a corresponding RequirementSyncExtender so
			// this should result to an update. The question to answer is whether this update is skippable ?
			if (hasRemoteModifications(issue, requirementSyncExtender)) {
				// An issue whose dates differ by no more than the threshold lands in neither set,
				// so it is neither created nor updated.
				toUpdate.add(issue);
			}
		}

		return Result.of(toCreate, toUpdate, allIssues, knownExtenders);
	}

	public Result findSprintReqVersionsToUpdate(List<GitLabIssue> gitLabIssues, long remoteSyncId, long squashSprintId) {
		Set<GitLabIssue> toUpdate = new HashSet<>();
		Set<GitLabIssue> toCreate = new HashSet<>();
		Set<GitLabIssue> allIssues = new HashSet<>(gitLabIssues);

		Map<String, SprintRequirementSyncExtender> knownExtenders = new HashMap<>();

		gitLabIssues.forEach(issue -> {
			var remoteKey = GitLabEntityHelper.getKey(issue);

			// Unlike the requirement lookup, this queries once per issue; only found extenders are
			// put in the map.
			var knownSyncExtender = sprintRequirementSyncExtenderDao.findBySprintIdRemoteSyncIdAndRemoteReqId(squashSprintId, remoteSyncId, remoteKey);
			if (knownSyncExtender == null) {
				toCreate.add(issue);
			} else {
				knownExtenders.put(remoteKey, knownSyncExtender);
				if (hasRemoteSprintReqModifications(issue, knownSyncExtender)) {
					toUpdate.add(issue);
				}
			}
		});


		return Result.ofSprintRequirementExtenders(toCreate, toUpdate, allIssues, knownExtenders);
	}

	/**
	 * The difference counts in either direction, so a remote date older than the stored one also
	 * triggers an update. With the 1000 ms threshold, 1500 ms apart returns true and exactly 1000
	 * ms returns false. Both dates must be non-null.
	 */
	public static boolean hasRemoteModifications(GitLabIssue issue, RequirementSyncExtender knownSyncExtender) {
		long lastModification = issue.getUpdatedAt().getTime();
		long lastSync = knownSyncExtender.getRemoteLastUpdated().getTime();

		// getSeconds drops any sub-second part of the threshold.
		if ((Math.abs(lastModification - lastSync)) > UPDATE_INTERVAL_THRESHOLD.getSeconds() * 1000.0) {
			return true;
		}
		return false;
	}

	public static boolean hasRemoteSprintReqModifications(GitLabIssue issue, SprintRequirementSyncExtender knownSyncExtender) {
		long lastModification = issue.getUpdatedAt().getTime();
		long lastSync = knownSyncExtender.getRemoteLastUpdated().getTime();

		if ((Math.abs(lastModification - lastSync)) > UPDATE_INTERVAL_THRESHOLD.getSeconds() * 1000.0) {
			return true;
		}
		return false;
	}

	public static final class Result {
		public final Set<GitLabIssue> toCreate;
		public final Set<GitLabIssue> toUpdate;
		public final Set<GitLabIssue> allIssues;
		public final Map<String, RequirementSyncExtender> knownExtenders;

		public final Map<String, SprintRequirementSyncExtender> knownSprintReqVersionExtenders;

		private Result(
				Set<GitLabIssue> toCreate,
				Set<GitLabIssue> toUpdate,
				Set<GitLabIssue> allIssues,
				Map<String, RequirementSyncExtender> knownExtenders,
				Map<String, SprintRequirementSyncExtender> knownSprintReqVersionExtenders) {
			this.toCreate = toCreate;
			this.toUpdate = toUpdate;
			this.allIssues = allIssues;
			this.knownExtenders = knownExtenders;
			this.knownSprintReqVersionExtenders = knownSprintReqVersionExtenders;
		}

		/**
		 * Only meaningful for results built by of; sprint results carry an empty knownExtenders,
		 * so the lookup returns null and this throws.
		 */
		public Set<Long> getToUpdateRequirementIds() {
			return toUpdate.stream()
					.map(issue -> knownExtenders.get(GitLabEntityHelper.getKey(issue)).getRequirement().getId())
					.collect(Collectors.toSet());
		}

		/**
		 * The sprint extender map is left empty for requirement results.
		 */
		public static Result of(
				Set<GitLabIssue> toCreate,
				Set<GitLabIssue> toUpdate,
				Set<GitLabIssue> allIssues,
				Map<String, RequirementSyncExtender> knownExtenders) {
			return new Result(toCreate, toUpdate, allIssues, knownExtenders, new HashMap<>());
		}

		/**
		 * The requirement extender map is left empty, so isKnownSyncExtender is always false here.
		 */
		public static Result ofSprintRequirementExtenders(
				Set<GitLabIssue> toCreate,
				Set<GitLabIssue> toUpdate,
				Set<GitLabIssue> allIssues,
				Map<String, SprintRequirementSyncExtender> knownSprintReqVersionExtenders) {
			return new Result(toCreate, toUpdate, allIssues, new HashMap<>(), knownSprintReqVersionExtenders);
		}

		public boolean isKnownSyncExtender(String issueKey) {
			return knownExtenders.containsKey(issueKey);
		}

		/**
		 * False for issues whose remote date is within the threshold of the stored one.
		 */
		public boolean shouldUpdateOrCreate(GitLabIssue gitLabIssue) {
			return toCreate.contains(gitLabIssue) || toUpdate.contains(gitLabIssue);

		}
	}
}
