package org.bravibex.tm.plugin.oblelix.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

import oblelix.org.jetbrains.annotations.NotNull;

/**
 * Stateless helper that decides whether a synced requirement must be moved to the group folder
 * derived from its GitLab issue. Paths are '/'-separated strings.
 */
public final class RequirementHierarchyHelper {

	/**
	 * Milestone wildcard filters whose membership depends on dates. With these filters, whether an
	 * issue is still in the perimeter cannot be known from the sync result.
	 */
	private static final List<String> MILESTONE_TIMESTAMP_RAW_VALUES = Arrays.asList(MilestoneWildcardId.STARTED.rawValue(), MilestoneWildcardId.UPCOMING.rawValue());

	private RequirementHierarchyHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated");
	}

	/**
	 * Checks whether a synced requirement with remote modifications should be moved to the group folder
	 * matching its GitLab issue (by iteration, milestone or tree):
	 * 1) The requirement is organised by iteration and the issue has no iteration anymore, but the requirement is not in the root folder
	 * 2) The requirement is organised by milestone and the issue has no milestone anymore, but the requirement is not in the root folder
	 * 3) The requirement is not yet a descendant of its target group folder
	 * Returns true if the requirement version should be moved to its dedicated folder.
	 */
	public static boolean shouldMoveSyncedRequirement(
			@NotNull GitLabRemoteSynchronisation synchronisation,
			@NotNull String rootFolderPath,
			@NotNull String currentRequirementPath,
			boolean isGitLabIssueStillInPerimeter,
			@NotNull GitLabIssue gitLabIssue,
			boolean hasRemoteModifications
	) {


		// Only remotely modified requirements are relocated, so unchanged ones stay where users
		// may have placed them.
		if (!hasRemoteModifications) {
			return false;
		}

		// no move if organized by neither iterations or milestones or tree
		if (!isOrganisedByIterationMilestoneOrTree(synchronisation)) {
			return false;
		}


		// may move if issue is still in perimeter or if is restricted to timestamped milestones and that we don't know
		// if it is in perimeter or not, hence the last test
		if (!isGitLabIssueStillInPerimeter && !isRestrictedToTimestampedMilestone(synchronisation)) {
			// An issue that has left the perimeter is not moved unless the timestamped-milestone
			// case makes its membership unknown.
			return false;
		}

		// Depending of move conditions occurs, we always need to know if requirement is a descendant of root folder or not
		boolean isRequirementDescendantOfRootFolder = currentRequirementPath.startsWith(rootFolderPath + "/");

		// This is a prefix match on whole path segments, so a sibling folder whose name starts with
		// the root folder's name does not count as a descendant.
		if (!isRequirementDescendantOfRootFolder) {
			return false;
		}

		// The target folder is computed only after the cheap early exits have passed.
		String groupFolderPath = SyncedRequirementPathHelper.buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath);

		/* Case whereby the issue has no iteration anymore but still has a group folder path different than root folder */
		if (isOrganisedByIteration(synchronisation) && issueHasNoIterationAndCurrentGroupFolderPathIsNotRootFolder(gitLabIssue, currentRequirementPath, rootFolderPath)) {
			// The issue has lost its iteration but the requirement still sits in a subfolder, so
			// it must go back to the root folder.
			return true;
		}

		/* Case whereby the issue has no milestone anymore but still has a group folder path different than root folder */
		if (isOrganisedByMilestone(synchronisation) && issueHasNoMilestoneAndCurrentGroupFolderPathIsNotRootFolder(gitLabIssue, currentRequirementPath, rootFolderPath)) {
			return true;
		}

		/* Case whereby the requirement has already been moved in a group related to its iteration/milestone */
		if (isOrganisedByIterationOrMilestone(synchronisation) && currentRequirementPathContainsGroupFolderPath(currentRequirementPath, groupFolderPath)) {
			// containsAll compares path segments as sets, ignoring order and position. For
			// example, "R/M1/req" contains {"R","M1"} from "R/M1".
			return false;
		}

		/* Case whereby the requirement is not yet under its target group folder */
		boolean isRequirementDescendantOfRelatedGroup = isRequirementDescendantOfTargetGroupFolder(currentRequirementPath, groupFolderPath);

		// Reached for TREE hierarchies, and for iteration or milestone hierarchies whose segments
		// do not all appear in the current path.
		return !isRequirementDescendantOfRelatedGroup;
	}

	private static boolean isOrganisedByIterationMilestoneOrTree(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return Arrays.asList(SyncedRequirementHierarchy.ITERATION, SyncedRequirementHierarchy.MILESTONE, SyncedRequirementHierarchy.TREE)
				.contains(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean isOrganisedByIterationOrMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return Arrays.asList(SyncedRequirementHierarchy.ITERATION, SyncedRequirementHierarchy.MILESTONE)
				.contains(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean isOrganisedByIteration(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return SyncedRequirementHierarchy.ITERATION.equals(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean isOrganisedByMilestone(@NotNull GitLabRemoteSynchronisation synchronisation) {
		return SyncedRequirementHierarchy.MILESTONE.equals(synchronisation.getSyncedRequirementHierarchy());
	}

	private static boolean issueHasNoMilestoneAndCurrentGroupFolderPathIsNotRootFolder(GitLabIssue issue, String currentRequirementPath, String rootFolderPath) {
		if (Objects.isNull(issue.getMilestone()) && currentGroupFolderPathIsNotRootFolder(currentRequirementPath, rootFolderPath)) {
			return true;
		}
		return false;
	}

	private static boolean issueHasNoIterationAndCurrentGroupFolderPathIsNotRootFolder(GitLabIssue issue, String currentRequirementPath, String rootFolderPath) {
		if (Objects.isNull(issue.getIteration()) && currentGroupFolderPathIsNotRootFolder(currentRequirementPath, rootFolderPath)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the last segment (the requirement itself) and compares the rest to the root. For
	 * example, "R/M1/req" gives "R/M1", which is not "R", so the result is true.
	 */
	private static boolean currentGroupFolderPathIsNotRootFolder(String currentRequirementPath, String rootFolderPath) {
		String[] currentRequirementPathArray = currentRequirementPath.split("/");
		String[] currentGroupFolderPathArray = Arrays.copyOf(currentRequirementPathArray, currentRequirementPathArray.length - 1);
		String currentGroupFolderPath = String.join("/", currentGroupFolderPathArray);

		return !rootFolderPath.equals(currentGroupFolderPath);
	}

	private static boolean currentRequirementPathContainsGroupFolderPath(String currentRequirementPath, String groupFolderPath) {
		String[] currentRequirementPathArray = currentRequirementPath.split("/");
		String[] groupFolderPathArray = groupFolderPath.split("/");

		Set<String> currentRequirementPathValues = new HashSet<>(Arrays.asList(currentRequirementPathArray));
		Set<String> groupFolderPathValues = new HashSet<>(Arrays.asList(groupFolderPathArray));

		return currentRequirementPathValues.containsAll(groupFolderPathValues);
	}

	/**
	 * Compares only the leading segments. For example, with group "R/M1" and current path
	 * "R/M1/req", the first 2 segments match. Arrays.copyOf pads with nulls when the current path
	 * is shorter, so the result is false.
	 */
	private static boolean isRequirementDescendantOfTargetGroupFolder(String currentRequirementPath, String groupFolderPath) {
		String[] currentRequirementPathArray = currentRequirementPath.split("/");
		String[] groupFolderPathArray = groupFolderPath.split("/");

		String[] currentGroupFolderPathArray = Arrays.copyOf(currentRequirementPathArray, groupFolderPathArray.length);

		return Arrays.equals(groupFolderPathArray, currentGroupFolderPathArray);
	}

	/**
	 * Applies only to ISSUE selection organised by milestone, when any milestone filter value is
	 * one of the timestamped wildcards.
	 */
	private static boolean isRestrictedToTimestampedMilestone(GitLabRemoteSynchronisation synchronisation) {
		if (GitLabRemoteSelectType.ISSUE.name().equals(synchronisation.getRemoteSynchronisation().getSelectType())
				&& SyncedRequirementHierarchy.MILESTONE.equals(synchronisation.getSyncedRequirementHierarchy())) {

			if (synchronisation.getFilterValues()
					.stream()
					.filter(fv -> SynchronisationFilterValueId.MILESTONE.name()
							.equals(fv.getId()))
					.anyMatch(fv -> fv.getStringValues()
							.stream()
							.anyMatch(MILESTONE_TIMESTAMP_RAW_VALUES::contains))) {
				return true;
			}
		}
		return false;
	}
}
