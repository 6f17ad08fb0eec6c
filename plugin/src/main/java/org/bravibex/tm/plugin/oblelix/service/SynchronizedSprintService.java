/*
 * Turns a GitLab perimeter's iterations or milestones into sprint descriptions, and creates or
 * refreshes the matching sprints in the campaign workspace. getSprintsToCreate gets a GitLab
 * client from the synchronisation's server id and classifies the perimeter. It then fetches
 * iterations or milestones according to the synced hierarchy, wraps each in a SprintToCreate and
 * drops duplicates. For each description, createOrUpdateSquashSprint either builds a new Sprint in
 * a target sprint group or updates an existing one. Remote states are mapped to SprintStatus
 * through IterationState or MilestoneStateEnum, and states with no mapping throw
 * IllegalStateException.
 */
package org.bravibex.tm.plugin.oblelix.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.campaign.Sprint;
import org.bravibex.tm.domain.campaign.SprintStatus;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.MilestoneDto;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.domain.SprintToCreate;
import org.bravibex.tm.plugin.oblelix.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationState;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneStateEnum;
import org.bravibex.tm.service.campaign.CampaignLibraryNavigationService;
import org.bravibex.tm.service.campaign.CustomSprintModificationService;

/**
 * Holds no mutable state of its own: the four collaborators come through the constructor, and
 * every public method runs under the class-level transaction.
 */
@Service("squash.tm.plugin.oblelix.SynchronizedSprintService")
@Transactional
public class SynchronizedSprintService {

	private final GitLabClientProvider gitLabClientProvider;

	private final GitLabPerimeterService gitLabPerimeterService;

	private final CampaignLibraryNavigationService campaignLibraryNavigationService;

	private final CustomSprintModificationService customSprintModificationService;

	public SynchronizedSprintService(
		GitLabClientProvider gitLabClientProvider,
		GitLabPerimeterService gitLabPerimeterService,
		CampaignLibraryNavigationService campaignLibraryNavigationService,
		CustomSprintModificationService customSprintModificationService) {
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.campaignLibraryNavigationService = campaignLibraryNavigationService;
		this.customSprintModificationService = customSprintModificationService;
	}

	/**
	 * The perimeter type is resolved once and passed to whichever fetch runs. Any hierarchy other
	 * than ITERATION or MILESTONE returns an empty list without querying items.
	 */
	public List<SprintToCreate> getSprintsToCreate(GitLabRemoteSynchronisation synchronisation) {
		GitLabClient client = gitLabClientProvider.getGitLabClient(
			synchronisation.getRemoteSynchronisation().getServer().getId());
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client,
			synchronisation.getPerimeter());
		List<SprintToCreate> list;
		// Switching on an enum means a null hierarchy would throw NullPointerException here before
		// any branch runs.
		switch (synchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION:
				list = sprintsToCreateByIteration(client, synchronisation.getPerimeter(), perimeterType);
				break;
			case MILESTONE:
				list = sprintsToCreateByMilestone(client, synchronisation.getPerimeter(), perimeterType);
				break;
			default:
				list = new ArrayList<>();
				break;
		}
		return list;
	}

	private List<SprintToCreate> sprintsToCreateByIteration(
		GitLabClient client,
		String perimeter,
		PerimeterType perimeterType) {
		List<IterationDto> iterationDtos = gitLabPerimeterService.getIterationDtos(client, perimeter,
			perimeterType);
		// Null entries from the perimeter service are filtered out before wrapping, so the
		// duplicate check below only compares real iterations.
		List<SprintToCreate> sprintsToCreate = iterationDtos.stream()
			.filter(Objects::nonNull)
			.map(SprintToCreate::new)
			.collect(Collectors.toList());
		// Deduplication works in place and keeps the first occurrence of each name and iteration
		// group pair.
		removeDuplicatesForIterations(sprintsToCreate);
		return sprintsToCreate;
	}

	private List<SprintToCreate> sprintsToCreateByMilestone(
		GitLabClient client,
		String perimeter,
		PerimeterType perimeterType) {
		List<MilestoneDto> milestoneDtos = gitLabPerimeterService.getMilestoneDtos(client, perimeter,
			perimeterType);
		List<SprintToCreate> sprintsToCreate = milestoneDtos.stream()
			.filter(Objects::nonNull)
			.map(SprintToCreate::new)
			.collect(Collectors.toList());
		// Milestones are deduplicated by name alone, unlike iterations.
		removeDuplicatesForMilestones(sprintsToCreate);
		return sprintsToCreate;
	}

	/**
	 * GitLabId : {@code gid://gitlab/Iteration/(id)}
	 **/
	public static Long extractIdFromGitLabId(String gitLabId) {
		String[] parts = gitLabId.split("/");
		String extractedId = parts[parts.length - 1];
		return Long.parseLong(extractedId);
	}

	/**
	 * HashSet.add returns false for a name already seen, so removeIf keeps the first sprint of
	 * each name and drops later ones.
	 */
	private static void removeDuplicatesForMilestones(List<SprintToCreate> sprints) {
		Set<String> uniqueNames = new HashSet<>();
		sprints.removeIf(sprint -> !uniqueNames.add(sprint.getName()));
	}

	/**
	 * Arrays.asList gives a list with value equality, so two sprints clash only when both name and
	 * group match. Two entries named Sprint 1 in different groups both survive, while a repeat
	 * within one group is removed.
	 */
	private static void removeDuplicatesForIterations(List<SprintToCreate> sprints) {
		Set<List<Object>> uniqueSprint = new HashSet<>();
		sprints.removeIf(sprint -> !uniqueSprint.add(Arrays.asList(sprint.getName(), sprint.getIterationGroup())));
	}

	/**
	 * A null squashSprint means no local sprint exists yet, so one is created in
	 * targetSprintGroupId. Otherwise the given sprint is updated in place and returned, and
	 * targetSprintGroupId is ignored.
	 */
	public Sprint createOrUpdateSquashSprint(
		SprintToCreate sprint,
		Sprint squashSprint,
		GitLabRemoteSynchronisation  gitLabRemoteSynchronisation,
		Long targetSprintGroupId) {

		if (squashSprint == null) {
			squashSprint = createSprintInTargetSprintGroup(sprint, gitLabRemoteSynchronisation, targetSprintGroupId);
		} else {
			updateSprintInCampaignWorkspace(sprint, squashSprint);
		}
		return squashSprint;
	}

	private Sprint createSprintInTargetSprintGroup(
		SprintToCreate sprintToCreate,
		GitLabRemoteSynchronisation  gitLabRemoteSynchronisation,
		Long targetSprintGroupId) {
		RemoteSynchronisation remoteSync = gitLabRemoteSynchronisation.getRemoteSynchronisation();
		Sprint sprint = new Sprint();
		// Name and remote name start equal, which lets a later update spot a GitLab rename by
		// comparing against the remote name.
		sprint.setName(sprintToCreate.getName());
		sprint.setRemoteSynchronisation(remoteSync);
		sprint.setRemoteName(sprintToCreate.getName());
		sprint.setRemoteState(sprintToCreate.getStatus());
		sprint.setStatus(getSquashSprintStatusFromGitLabState(gitLabRemoteSynchronisation, sprintToCreate));
		sprint.setStartDate(sprintToCreate.getStartDate());
		sprint.setEndDate(sprintToCreate.getEndDate());
		sprint.setRemoteSprintId(sprintToCreate.getId());

		// Every field is set before the sprint is handed to the navigation service, so the sprint
		// group receives a complete entity.
		campaignLibraryNavigationService.addSprintToSprintGroup(targetSprintGroupId, sprint);
		return sprint;
	}

	/**
	 * A rename goes through the modification service by sprint id, and the remote name is then
	 * updated to match. The remote state is always overwritten.
	 */
	private void updateSprintInCampaignWorkspace(SprintToCreate sprint, Sprint squashSprint) {
		final String sprintName = sprint.getName();
		if (!squashSprint.getRemoteName()
			.equals(sprintName)) {
			customSprintModificationService.rename(squashSprint.getId(), sprintName);
			squashSprint.setRemoteName(sprintName);
		}
		squashSprint.setRemoteState(sprint.getStatus());

		// A null date from GitLab never clears an existing local date; only a different non-null
		// date replaces it.
		if (sprint.getStartDate() != null && !sprint.getStartDate()
			.equals(squashSprint.getStartDate())) {
			squashSprint.setStartDate(sprint.getStartDate());
		}

		if (sprint.getEndDate() != null && !sprint.getEndDate()
			.equals(squashSprint.getEndDate())) {
			squashSprint.setEndDate(sprint.getEndDate());
		}
	}

	public SprintStatus getSquashSprintStatusFromGitLabState(
		GitLabRemoteSynchronisation gitLabRemoteSynchronisation,
		SprintToCreate sprint) {
		// Every hierarchy other than ITERATION, MILESTONE included, goes through the milestone
		// mapping.
		if (gitLabRemoteSynchronisation.getSyncedRequirementHierarchy()
			.equals(
			SyncedRequirementHierarchy.ITERATION)) {
			return getSprintStatusByIterationReqHierarchy(sprint.getStatus());
		}
		return getSprintStatusByMilestoneReqHierarchy(sprint);
	}

	private SprintStatus getSprintStatusByIterationReqHierarchy(String gitlabRemoteState) {
		// valueOf throws IllegalArgumentException for a name that is not an IterationState
		// constant, before the switch is reached.
		IterationState gitlabIterationState = IterationState.valueOf(gitlabRemoteState);
		SprintStatus status;
		switch (gitlabIterationState) {
			case UPCOMING:
				status = SprintStatus.UPCOMING;
				break;
			// CURRENT and OPENED are both treated as an open sprint.
			case CURRENT:
			case OPENED:
				status = SprintStatus.OPEN;
				break;
			case CLOSED:
				status = SprintStatus.CLOSED;
				break;
			// Only reached for IterationState constants not listed above.
			default: throw new IllegalStateException("Unexpected value: " + gitlabRemoteState);
		}
		return status;
	}

	/**
	 * Order matters here. CLOSED wins over the upcoming flag, and the upcoming flag is checked
	 * before ACTIVE, so an active milestone flagged upcoming becomes UPCOMING.
	 */
	private SprintStatus getSprintStatusByMilestoneReqHierarchy(SprintToCreate sprint) {
		MilestoneStateEnum gitlabMilestoneState = MilestoneStateEnum.valueOf(sprint.getStatus());
		if (gitlabMilestoneState == MilestoneStateEnum.CLOSED) {
			return SprintStatus.CLOSED;
		} else if (sprint.isUpcoming()) {
			return SprintStatus.UPCOMING;
		} else if (gitlabMilestoneState == MilestoneStateEnum.ACTIVE) {
			return SprintStatus.OPEN;
		}
		// Reached by any state that is neither CLOSED nor ACTIVE on a milestone that is not
		// upcoming.
		throw new IllegalStateException("Unexpected value: " + sprint.getStatus());
	}
}
