/*
 * Works out whether a GitLab path names a project or a group, using a client fetched for a given
 * bug tracker. It then reads that perimeter's data into one DTO: members, labels, milestones and
 * boards, plus epics and iterations on enterprise instances. It also counts or lists the issues a
 * synchronisation covers. The perimeter type is resolved first because every helper branches on it
 * to call either the project client or the group client. The issue-count check applies a cap taken
 * from an environment property, and does nothing when that property is missing or not a number.
 */
package org.bravibex.tm.plugin.oblelix.service;

import com.google.common.collect.Sets;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabIssueType;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabPerimeterInfoDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.MilestoneDto;
import org.bravibex.tm.plugin.oblelix.controller.model.Mappings;
import org.bravibex.tm.plugin.oblelix.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.exception.GitLabPerimeterRequestException;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.exception.InvalidGitLabPerimeterException;
import org.bravibex.tm.plugin.oblelix.exception.MaxItemPerSyncException;
import org.bravibex.tm.plugin.oblelix.exception.NoCredentialsException;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;

/**
 * The class-level read-only transaction covers every public method, since none declares its own
 * transactional setting.
 */
@Service
@Transactional(readOnly = true)
public class GitLabPerimeterService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabPerimeterService.class);
	/**
	 * Supplies the GitLabClient for a bug tracker id; every remote call in this service goes
	 * through the client it returns.
	 */
	private final GitLabClientProvider gitLabClientProvider;
	/**
	 * Read on each issue-count check to get the per-sync item cap.
	 */
	private final Environment environment;

	@PersistenceContext
	EntityManager em;

	public GitLabPerimeterService(GitLabClientProvider gitLabClientProvider, Environment environment) {
		this.gitLabClientProvider = gitLabClientProvider;
        this.environment = environment;
	}

	/**
	 * The project lookup runs first, so a path that resolves as both a project and a group is
	 * treated as a project. Only when the project id is empty is the group lookup tried, and that
	 * lookup throws if it also finds nothing.
	 */
	public PerimeterType getPerimeterType(GitLabClient client, String perimeter) throws InvalidGitLabPerimeterException {
		Optional<String> id = client.getProjectClient().getId(perimeter);
		return id.isPresent() ? PerimeterType.PROJECT : checkIfPerimeterIsGroup(client, perimeter);
	}

	/**
	 * Asks the client that matches the perimeter type whether the instance is enterprise edition:
	 * true maps to PREMIUM, false to COMMUNITY.
	 */
	public GitLabInstanceType getGitLabInstanceType(GitLabClient client, PerimeterType perimeterType) throws InvalidGitLabPerimeterException {
		boolean isEnterpriseEdition;
		if (PerimeterType.PROJECT.equals(perimeterType)) {
			isEnterpriseEdition = client.getProjectClient().isInstanceEnterpriseEdition();
		} else {
			isEnterpriseEdition = client.getGroupClient().isInstanceEnterpriseEdition();
		}
		return isEnterpriseEdition ? GitLabInstanceType.PREMIUM : GitLabInstanceType.COMMUNITY;
	}

	private PerimeterType checkIfPerimeterIsGroup(GitLabClient client, String perimeter) throws InvalidGitLabPerimeterException{
		Optional<String> id = client.getGroupClient().getId(perimeter);
		if(id.isPresent()) {
			return PerimeterType.GROUP;
		} else {
			throw new InvalidGitLabPerimeterException(perimeter);
		}
	}

	/**
	 * The client is fetched outside the try block, so any exception the provider throws propagates
	 * unwrapped. Inside the block, only GraphqlClientException is converted;
	 * InvalidGitLabPerimeterException still reaches the caller as is.
	 */
	public GitLabPerimeterInfoDto getPerimeterReferentialData(Long bugtrackerId, String perimeter) throws InvalidGitLabPerimeterException {
		GitLabClient client = gitLabClientProvider.getGitLabClient(bugtrackerId);
		GitLabPerimeterInfoDto dto = new GitLabPerimeterInfoDto();



		try {
			PerimeterType perimeterType = getPerimeterType(client, perimeter);
			GitLabInstanceType gitLabInstanceType = getGitLabInstanceType(client, perimeterType);
			dto.setUsers(getUserDtos(client,perimeter, perimeterType));
			appendLabels(dto, client, perimeter, perimeterType);
			dto.setMilestones(getMilestoneDtos(client,perimeter, perimeterType));
			dto.setBoards(getBoardsDtos(client,perimeter, perimeterType));
			// Community issue types are always set first and then replaced below for PREMIUM
			// instances, so the DTO never lacks issue types.
			dto.setCommunityInstance(GitLabInstanceType.COMMUNITY.equals(gitLabInstanceType));
			dto.setIssueTypes(GitLabIssueType.getCommunityIssueType());

			// Epics and iterations are fetched only for PREMIUM instances; for COMMUNITY they keep
			// whatever value a new DTO holds.
			if(GitLabInstanceType.PREMIUM.equals(gitLabInstanceType)) {
				dto.setEpics(getEpicDtos(client,perimeter, perimeterType));
				dto.setIterations(getIterationDtos(client,perimeter, perimeterType));
				dto.setIssueTypes(GitLabIssueType.getPremiumIssueType());
			}

			return dto;
		}
		catch(GraphqlClientException ex) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("The request to retrieve perimeter info failed for perimeter '%s' and server %d".formatted(
						perimeter,
						bugtrackerId
				), ex);
			}

			// The new exception carries only the bug tracker id as text and is not chained to the
			// cause, which is why the cause is logged just above.
			throw new GitLabPerimeterRequestException(bugtrackerId.toString());

		}


	}

	/**
	 * Labels returned as null become an empty HashSet. Otherwise they are copied into a TreeSet,
	 * which sorts and removes duplicates, e.g. ["b","a","b"] gives {a, b]. The detailed labels are
	 * built from the raw list, null included.
	 */
	private void appendLabels(GitLabPerimeterInfoDto dto, GitLabClient client, String perimeter, PerimeterType perimeterType) {
		List<String> labels = getLabels(client, perimeter, perimeterType);
		if (labels != null) {
			dto.setLabels(Sets.newTreeSet(labels));
		} else {
			dto.setLabels(new HashSet<>());
		}
		dto.setDetailedLabels(Mappings.Labels.createLabelsFromList(labels));
	}

	/**
	 * Unlike getPerimeterReferentialData, this method handles an invalid perimeter, a GraphQL
	 * failure or missing credentials by logging a warning and returning an empty list instead of
	 * throwing.
	 */
	public List<GitLabNamedReferenceDto> getBoards(Long bugtrackerId, String perimeter) {
		try {
			GitLabClient client = gitLabClientProvider.getGitLabClient(bugtrackerId);
			PerimeterType perimeterType = getPerimeterType(client, perimeter);
			return sortedNamedReference(getBoardsDtos(client, perimeter, perimeterType));
		} catch (InvalidGitLabPerimeterException | GraphqlClientException | NoCredentialsException ex) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Could not fetch boards for invalid perimeter '%s' and server %d".formatted(
						perimeter,
						bugtrackerId
				), ex);
			}
			return Collections.emptyList();
		}
	}

	private List<GitLabUserDto> getUserDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if(isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getMembers(perimeter);
		} else {
			return client.getGroupClient().getMembers(perimeter);
		}
	}

	private List<String> getLabels(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if(isProjectPerimeter(perimeterType)) {
            return client.getProjectClient().getLabels(perimeter);
        } else {
            return client.getGroupClient().getLabels(perimeter);
        }
	}

	/**
	 * Milestones are sorted by title, and a null list from the client becomes an empty list.
	 */
	public List<MilestoneDto> getMilestoneDtos(GitLabClient client, String perimeter, PerimeterType perimeterType){
		if(isProjectPerimeter(perimeterType)) {
			return sortedMilestones(client.getProjectClient().getMilestones(perimeter));
		} else {
			return sortedMilestones(client.getGroupClient().getMilestones(perimeter));
		}
	}

	private List<GitLabNamedReferenceDto> getEpicDtos(GitLabClient client, String perimeter, PerimeterType perimeterType){
		if(isProjectPerimeter(perimeterType)) {
			return sortedNamedReference(client.getProjectClient().getEpics(perimeter));
		}
		return sortedNamedReference(client.getGroupClient().getEpics(perimeter));
	}

	/**
	 * Iterations are returned in the order the client gives them, with no sorting and no null
	 * replacement.
	 */
	public List<IterationDto> getIterationDtos(GitLabClient client, String perimeter, PerimeterType perimeterType) {
		if(isProjectPerimeter(perimeterType)) {
			return client.getProjectClient().getIterations(perimeter);
		}
		return client.getGroupClient().getIterations(perimeter);
	}

	private List<GitLabNamedReferenceDto> getBoardsDtos(GitLabClient client, String perimeter, PerimeterType perimeterType){
		if(isProjectPerimeter(perimeterType)) {
			return sortedNamedReference(client.getProjectClient().getBoards(perimeter));
		}
		return sortedNamedReference(client.getGroupClient().getBoards(perimeter));
	}

	/**
	 * A null list becomes an immutable empty list. Otherwise the result is a new list in ascending
	 * natural String order of title, which is case-sensitive: "Zeta" sorts before "alpha".
	 */
	private List<GitLabNamedReferenceDto> sortedNamedReference(List<GitLabNamedReferenceDto> namedReferences) {
		return Optional.ofNullable(namedReferences).map(refs ->
						refs.stream().sorted(Comparator.comparing(GitLabNamedReferenceDto::getTitle)).collect(Collectors.toList()))
				.orElse(Collections.emptyList());
	}

	private List<MilestoneDto> sortedMilestones(List<MilestoneDto> milestones) {
		return Optional.ofNullable(milestones).map(refs ->
						refs.stream().sorted(Comparator.comparing(MilestoneDto::getTitle)).collect(Collectors.toList()))
				.orElse(Collections.emptyList());
	}

	private boolean isProjectPerimeter(PerimeterType perimeterType) {
		return PerimeterType.PROJECT.equals(perimeterType);
	}

	/**
	 * When the cap property is absent or unparsable, the method returns without contacting GitLab.
	 * Otherwise the issue count must not exceed the cap: with a cap of 100, 100 issues pass and
	 * 101 throw MaxItemPerSyncException. getPerimeterType may also throw here if the perimeter no
	 * longer resolves.
	 */
	public void checkIfMaxNumberOfIssuesInPerimeterExceeded(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		Integer maxItemPerSync = this.getMaxItemPerSync();

		if (Objects.nonNull(maxItemPerSync)) {
			BugTracker bugTracker = synchronisation.getRemoteSynchronisation().getServer();
			GitLabClient client = gitLabClientProvider.getGitLabClient(bugTracker.getId());

			PerimeterType perimeterType = getPerimeterType(client, synchronisation.getPerimeter());
			int nbIssues;
			if (perimeterType.equals(PerimeterType.PROJECT)) {
				nbIssues = this.getProjectIssueCount(synchronisation, client, syncForSprints);
			} else {
				nbIssues = this.getGroupIssueCount(synchronisation, client ,syncForSprints);
			}

			if (nbIssues > maxItemPerSync) {
				LOGGER.error("Too many gitlab issues in synchronisation scope: {} issues. Max number allowed: {}", nbIssues, maxItemPerSync);
				throw new MaxItemPerSyncException(nbIssues, maxItemPerSync);
			}
		}
	}

	/**
	 * Returns null for a missing or blank value, and also for text that is not an integer. For
	 * example, "500" gives 500, while "abc" logs a warning and gives null, which disables the cap.
	 */
	private Integer getMaxItemPerSync() {
		final String property = environment.getProperty("squash.external.synchronisation.max-items-per-sync");
		Integer maxItemPerSync = null;
		if (StringUtils.isNotBlank(property)) {
			try {
				maxItemPerSync = Integer.parseInt(property);
			} catch (NumberFormatException e) {
				LOGGER.warn("Impossible to parse the property 'squash.external.synchronisation.max-items-per-sync' as a number. Please provide a valid value.");
			}
		}
		return maxItemPerSync;
	}

	/**
	 * Sprint syncs read their select type through getSprintSelectType, and other syncs read the
	 * remote synchronisation's own select type. Either value is compared with the BOARD enum name
	 * as a string: a match counts only the board's issues, otherwise the whole project's issues
	 * are counted.
	 */
	private int getProjectIssueCount(GitLabRemoteSynchronisation synchronisation, GitLabClient client, boolean syncForSprints) {
		boolean selectByBoard;
		if (syncForSprints) {
			selectByBoard = GitLabRemoteSynchronisation.getSprintSelectType(synchronisation.getRemoteSynchronisation()).equals(GitLabRemoteSelectType.BOARD.name());
		} else {
			selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());
		}

		if(selectByBoard) {
			return client.getProjectClient().getBoardIssueCount(synchronisation, syncForSprints);
		}
		return client.getProjectClient().getProjectIssueCount(synchronisation, syncForSprints);
	}

	/**
	 * Same selection rule as getProjectIssueCount, but the counts come from the group client.
	 */
	private int getGroupIssueCount(GitLabRemoteSynchronisation synchronisation, GitLabClient client, boolean syncForSprints) {
		boolean selectByBoard;
		if (syncForSprints) {
			selectByBoard = GitLabRemoteSynchronisation.getSprintSelectType(synchronisation.getRemoteSynchronisation()).equals(GitLabRemoteSelectType.BOARD.name());
		} else {
			selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());
		}

		if(selectByBoard) {
			return client.getGroupClient().getBoardIssueCount(synchronisation, syncForSprints);
		}
		return client.getGroupClient().getGroupIssueCount(synchronisation, syncForSprints);
	}

	/**
	 * Always uses the remote synchronisation's general select type, never the sprint select type,
	 * because there is no sprint flag here.
	 */
	public List<String> getProjectIssueIds(GitLabRemoteSynchronisation synchronisation, GitLabClient client) {
		boolean selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());

		if(selectByBoard) {
			return client.getProjectClient().getBoardIssueIds(synchronisation);
		}
		return client.getProjectClient().getProjectIssueIds(synchronisation);
	}

	/**
	 * Group counterpart of getProjectIssueIds: BOARD selection lists the board's issue ids, any
	 * other selection lists the group's.
	 */
	public List<String> getGroupIssueIds(GitLabRemoteSynchronisation synchronisation, GitLabClient client) {
		boolean selectByBoard = synchronisation.getRemoteSynchronisation().getSelectType().equals(GitLabRemoteSelectType.BOARD.name());

		if(selectByBoard) {
			return client.getGroupClient().getBoardIssueIds(synchronisation);
		}
		return client.getGroupClient().getGroupIssueIds(synchronisation);
	}
}
