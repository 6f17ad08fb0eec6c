/*
 * Fetches group-level data from a GitLab instance through GraphQL: members, labels, milestones,
 * epics, iterations and boards, plus the issues, issue counts and issue ids selected by a remote
 * synchronisation. Each method builds a generated query from the group full path (the perimeter).
 * It runs the query through the shared gitLabClient, either once or across all pages via a paging
 * adapter, and hands the response data to a converter; per-page results are joined with the
 * inherited flattened helper. Issue-related methods first ask getInstanceType whether the instance
 * is an enterprise edition, then pick the Premium or Community variant of every builder, paging
 * adapter and converter. Board-based methods need a board id, and on Premium they fetch the board
 * scope before building the board query, because that builder takes the scope as input.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.oblelix.adapter.FilteredBoardIssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.FilteredBoardIssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.IssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.IssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupBoardsPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupEpicsPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupIssueIdsPagingAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupIssueIdsPagingAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupIssuesPagingAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupIssuesPagingAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupLabelPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupMembersPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetGroupMilestonesPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetSingleGroupIterationsPagingAdapter;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.MilestoneDto;
import org.bravibex.tm.plugin.oblelix.converter.GitLabBoardConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabBoardScopeConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabConverters;
import org.bravibex.tm.plugin.oblelix.converter.GitLabEpicConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabIssueCountConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabIssueIdsConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabIterationConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabLabelConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabMemberConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabMilestoneConverter;
import org.bravibex.tm.plugin.oblelix.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.oblelix.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersCommunity;
import org.bravibex.tm.plugin.oblelix.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersPremium;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueNotesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIterationsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetSingleGroupIterationsQuery;

/**
 * Declares no fields of its own; every request goes through the gitLabClient handed to the parent
 * constructor, and the inherited helpers used below come from AbstractGitLabClient.
 */
public class GitLabGroupClient extends AbstractGitLabClient {

	public GitLabGroupClient(GitLabClient gitLabClient) {
		super(gitLabClient);
	}

	/**
	 * Resolves a group full path to its id with a single, unpaged query; the Optional is produced
	 * by the converter, and the top-level errors passed to the lambda are ignored.
	 */
	public Optional<String> getId(String perimeter) {
		GetGroupIdQuery query = GetGroupIdQuery.builder().fullPath(perimeter).build();
		return gitLabClient.executeAndConvert(query, (data, topLevelErrors) -> GitLabConverters.extractGroupId(data));
	}

	/**
	 * Collects members page by page: the paging adapter wraps the builder so every page request
	 * keeps the full path, each page is converted to a list, and flattened merges those per-page
	 * lists into one.
	 */
	public List<GitLabUserDto> getMembers(String perimeter) {
		GetGroupMembersQuery.Builder queryBuilder = GetGroupMembersQuery.builder();

		queryBuilder.fullPath(perimeter);

		GetGroupMembersPagingAdapter pagingAdapter = new GetGroupMembersPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(data, topLevelErrors) -> GitLabMemberConverter.convertGroupGitLabUsers(data))
		);
	}

	/**
	 * Same paging pattern as getMembers; each page is turned into label strings by
	 * GitLabLabelConverter before the pages are merged.
	 */
	public List<String> getLabels(String perimeter) {
		GetGroupLabelsQuery.Builder queryBuilder = GetGroupLabelsQuery.builder().fullPath(perimeter);

		GetGroupLabelPagingAdapter pagingAdapter = new GetGroupLabelPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(groupLabelsData, topLevelErrors) -> GitLabLabelConverter.convertGroupLabels(
				groupLabelsData))
		);
	}

	/**
	 * Same paging pattern as getMembers, converting each page of group milestones into
	 * MilestoneDto values.
	 */
	public List<MilestoneDto> getMilestones(String perimeter) {
		GetGroupMilestonesQuery.Builder queryBuilder = GetGroupMilestonesQuery.builder().fullPath(perimeter);

		GetGroupMilestonesPagingAdapter pagingAdapter = new GetGroupMilestonesPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(data, topLevelErrors) -> GitLabMilestoneConverter.convertGroupMilestones(
				data))
		);
	}

	/**
	 * Same paging pattern as getMembers, converting each page of group epics into named
	 * references.
	 */
	public List<GitLabNamedReferenceDto> getEpics(String perimeter) {
		GetGroupEpicsQuery.Builder queryBuilder = GetGroupEpicsQuery.builder().fullPath(perimeter);

		GetGroupEpicsPagingAdapter pagingAdapter = new GetGroupEpicsPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(data, topLevelErrors) -> GitLabEpicConverter.convertGroupEpics(
				data))
		);
	}

	/**
	 * Iterations are fetched in two stages. One query returns a first page plus, per group path,
	 * the cursor where that page ended. Only then are the remaining pages for each path requested,
	 * one path at a time.
	 */
	public List<IterationDto> getIterations(String perimeter) {
		GetGroupIterationsQuery query = GetGroupIterationsQuery.builder().fullPath(perimeter).build();
		// This first query runs without a paging adapter; its converter returns both the
		// iterations already read and the endCursorsByGroupPath map that drives the follow-up
		// requests.
		GitLabIterationConverter.GroupIterationsFirstPageResult firstPageResult = gitLabClient.executeAndConvert(query, (data, topLevelErrors) -> GitLabIterationConverter.convertFirstPageGroupIterations(data));

		// Copies the first page into a new ArrayList so the follow-up results can be appended
		// without altering the list held by the converter result.
		List<IterationDto> allIterations = new ArrayList<>(firstPageResult.firstPageIterations);
		// Follow-up iterations are appended after the first page, so first-page items always come
		// first in the returned list.
		allIterations.addAll(getNextPagesGroupIterations(firstPageResult.endCursorsByGroupPath));

		return allIterations;
	}

	/**
	 * Fetches, for each group path, every iteration page after its recorded end cursor. Example:
	 * with {g1 -> Optional[c1], g2 -> empty}, only g1 is queried, starting from c1, and g2 adds
	 * nothing. An empty map returns an empty list without any request.
	 */
	private List<IterationDto> getNextPagesGroupIterations(Map<String, Optional<String>> endCursorsByGroupPath) {
		List<IterationDto> results = new ArrayList<>();

		endCursorsByGroupPath.forEach((groupPath, endCursor) -> {
			if (endCursor.isPresent()){
				// The end cursor from the first query is set as the builder's afterCursor and is
				// also passed as the last argument of executeAndConvertAllPagesAfter below.
				GetSingleGroupIterationsQuery.Builder queryBuilder = GetSingleGroupIterationsQuery.builder().fullPath(groupPath).afterCursor(endCursor.get());
				GetSingleGroupIterationsPagingAdapter pagingAdapter = new GetSingleGroupIterationsPagingAdapter(queryBuilder);

				// Each page converts to a collection; this stream flattens them into one list
				// itself instead of calling the inherited flattened helper.
				List<IterationDto> allIterations = gitLabClient.executeAndConvertAllPagesAfter(100, pagingAdapter, (data, topLevelErrors) -> GitLabIterationConverter.convertSingleGroupIterations(data), endCursor.get()).stream().flatMap(Collection::stream).collect(Collectors.toList());

				results.addAll(allIterations);
			}

		});

		return results;
	}

	/**
	 * Same paging pattern as getMembers, converting each page of group boards into named
	 * references.
	 */
	public List<GitLabNamedReferenceDto> getBoards(String perimeter) {
		GetGroupBoardsQuery.Builder queryBuilder = GetGroupBoardsQuery.builder().fullPath(perimeter);

		GetGroupBoardsPagingAdapter pagingAdapter = new GetGroupBoardsPagingAdapter(queryBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(data, topLevelErrors) -> GitLabBoardConverter.convertGroupBoards(
				data))
		);
	}

	/**
	 * The perimeter is used as the group full path, and the synchronisation's filter values (its
	 * sprint filter values when syncForSprint is true) are appended to the query builder before
	 * paging begins.
	 */
	public IssueFetchResult getIssues(GitLabRemoteSynchronisation synchronisation, boolean syncForSprint) {
		String perimeter = synchronisation.getPerimeter();
		// The instance type is read on every call and stored in the returned IssueFetchResult
		// together with PerimeterType.GROUP, so the result records which variant produced the
		// issues.
		GitLabInstanceType instanceType = getInstanceType();

		List<SynchronisationFilterValue> filterValues;
		if (syncForSprint) {
			filterValues = GitLabRemoteSynchronisation.getSprintFilterValues(synchronisation.getRemoteSynchronisation());
		} else {
			filterValues = synchronisation.getFilterValues();
		}

		// Equals is called on the constant, so any value other than PREMIUM takes the Community
		// branch.
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium();
			builderAdapter.fullPath(perimeter);

			// Filters are appended to the adapter before getBuilder is read, so the builder handed
			// to the fetch method already carries the full path and every filter.
			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
			return new IssueFetchResult(PerimeterType.GROUP, instanceType, fetchAllGroupIssuesPremium(builderAdapter.getBuilder()));
		} else {
			IssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);

			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
			return new IssueFetchResult(PerimeterType.GROUP, instanceType, fetchAllGroupIssuesCommunity(builderAdapter.getBuilder()));
		}
	}

	// regroups calls to getIssues, where we want to query all issues
	public IssueFetchResult getIssues(GitLabRemoteSynchronisation synchronisation) {
		// Delegates with syncForSprint set to false, so the synchronisation's regular filter
		// values are used.
		return getIssues(synchronisation, false);
	}

	/**
	 * Pages through the Premium group issues query with the preconfigured builder, converts each
	 * page with the Premium converter and merges the pages with flattened.
	 */
	private List<GitLabIssue> fetchAllGroupIssuesPremium(GetGroupIssuesQuery.Builder preconfiguredBuilder) {
		GetGroupIssuesPagingAdapterPremium pagingAdapter = new GetGroupIssuesPagingAdapterPremium(preconfiguredBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(groupIssuesQueryData, topLevelErrors) -> GitLabIssueConverter.convertGroupIssuesPremium(
				groupIssuesQueryData))
		);
	}

	/**
	 * Community counterpart of fetchAllGroupIssuesPremium; only the generated query type, paging
	 * adapter and converter differ.
	 */
	private List<GitLabIssue> fetchAllGroupIssuesCommunity(GetGroupIssuesCommunityQuery.Builder preconfiguredBuilder) {
		GetGroupIssuesPagingAdapterCommunity pagingAdapter = new GetGroupIssuesPagingAdapterCommunity(preconfiguredBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(groupIssuesQueryData, topLevelErrors) -> {
				return GitLabIssueConverter.convertGroupIssuesCommunity(groupIssuesQueryData);
			})
		);
	}

	/**
	 * Resolves the board id first: the sprint select value when syncForSprints is true, otherwise
	 * the synchronisation's select value. It fails before any request when that id is null or
	 * blank. Premium boards then need three requests in order: board scope, filtered board issues,
	 * then their notes. Community boards need only the issues query, built without a scope.
	 */
	public IssueFetchResult getBoardIssues(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		String boardId;
		if (syncForSprints) {
			boardId = GitLabRemoteSynchronisation.getSprintSelectValue(synchronisation.getRemoteSynchronisation());
		} else {
			boardId = synchronisation.getSelectValue();
		}

		// to be able to fetch a board's issues, we need a board ID
		if (boardId == null || boardId.isBlank()) {
			// Example: a select value of "  " is blank, so this throws
			// UnsupportedOperationException instead of sending a query with an empty board id.
			throw new UnsupportedOperationException("Cannot query group board issues without a valid board ID.");
		}

		GitLabInstanceType instanceType = getInstanceType();
		String perimeter = synchronisation.getPerimeter();

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// The scope must be fetched before the issues query is built, because the Premium
			// builder takes it as input; the same scope object is later passed to the notes query.
			GitLabBoardScope scope = getBoardScopePremium(synchronisation, boardId);

			FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBuilderAdapterPremium();
			GetGroupFilteredBoardIssuesQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();
			// The inherited merge helper receives the scope, the built first query, the Premium
			// board converter and the instance type, and returns the issue list.
			List<GitLabIssue> issuesWithoutNotes = getBoardIssuesAndMergeWithNextPages(scope, query, (data, topLevelErrors) -> GitLabIssueConverter.convertGroupBoardIssuesPremium(data), instanceType);
			// Notes come from a separate Premium notes query and are matched to the issues by
			// global id.
			List<GitLabIssue> issues = withNotesAdded(issuesWithoutNotes, perimeter, boardId, scope);

			return new IssueFetchResult(PerimeterType.GROUP, instanceType, issues);
		} else {
			FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBuilderAdapterCommunity();
			GetGroupFilteredBoardIssuesCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(perimeter, boardId, builderAdapter).build();
			// Community boards pass a null scope to the merge helper and skip the notes step, so
			// the issues keep whatever notes the Community converter gave them.
			return new IssueFetchResult(PerimeterType.GROUP, instanceType, getBoardIssuesAndMergeWithNextPages(null, query, (data, topLevelErrors) -> GitLabIssueConverter.convertGroupBoardIssuesCommunity(data), instanceType));
		}
	}

	/**
	 * Replaces each issue's notes with those found for its global id. Example: if the map holds
	 * only A -> [n1], issue A gets [n1] while issue B keeps its own getNotes() value. The stream
	 * ends in toList, so the returned list cannot be modified.
	 */
	private List<GitLabIssue> withNotesAdded(List<GitLabIssue> issues, String perimeter, String boardId, GitLabBoardScope scope) {
		Map<String, List<GitLabNote>> notesByIssueId = getBoardIssueNotesAndMergeWithNextPages(perimeter, boardId, scope);

		return issues.stream()
			.map(issue -> issue.withNotes(notesByIssueId.getOrDefault(issue.getGlobalId(), issue.getNotes())))
			.toList();
	}

	/**
	 * Builds the notes variant of the Premium board query from the same perimeter, board id and
	 * scope that the issues query used.
	 */
	private Map<String, List<GitLabNote>> getBoardIssueNotesAndMergeWithNextPages(String perimeter, String boardId, GitLabBoardScope scope) {
		FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBuilderNotesAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBuilderNotesAdapterPremium();
		GetGroupFilteredBoardIssueNotesQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();

		// Runs one executeAndConvert call, without a paging adapter, and returns the
		// notesByIssueId map carried by its result.
		GitLabIssueConverter.BoardIssueNotesFirstPageResult result = gitLabClient.executeAndConvert(query, (data, topLevelErrors) -> GitLabIssueConverter.convertGroupBoardIssueNotesPremium(data));
		return result.notesByIssueId();
	}

	/**
	 * Looks up a board's scope with one unpaged query keyed by the group full path and board id;
	 * in this class it is only called on Premium instances.
	 */
	private GitLabBoardScope getBoardScopePremium(GitLabRemoteSynchronisation synchronisation, String boardId) {
		GetGroupBoardScopeQuery scopeQuery = GetGroupBoardScopeQuery.builder().fullPath(synchronisation.getPerimeter()).boardId(boardId).build();
		return gitLabClient.executeAndConvert(scopeQuery, (data, topLevelErrors) -> GitLabBoardScopeConverter.convertGroupBoardScope(data));
	}

	/**
	 * Decided on each call from the inherited isInstanceEnterpriseEdition: true maps to PREMIUM
	 * and false to COMMUNITY, so this method never returns null.
	 */
	public GitLabInstanceType getInstanceType() {
		return isInstanceEnterpriseEdition() ? GitLabInstanceType.PREMIUM : GitLabInstanceType.COMMUNITY;
	}

	/**
	 * Counts issues with the same filter choice as getIssues, using sprint filters when
	 * syncForSprints is true, but through a count query, so no issue pages are fetched.
	 */
	public int getGroupIssueCount(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		String perimeter = synchronisation.getPerimeter();
		List<SynchronisationFilterValue> filterValues;
		if (syncForSprints) {
			filterValues = GitLabRemoteSynchronisation.getSprintFilterValues(synchronisation.getRemoteSynchronisation());
		} else {
			filterValues = synchronisation.getFilterValues();
		}
		GitLabInstanceType instanceType = getInstanceType();

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.GroupIssueCountBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.GroupIssueCountBuilderAdapterPremium();
			builderAdapter.fullPath(perimeter);

			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
			GetGroupIssueCountQuery.Builder queryBuilder = builderAdapter.getBuilder();

			return fetchGroupIssueCount(queryBuilder);
		} else {
			IssuesQueryBuilderAdapterCommunity.GroupIssueCountBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.GroupIssueCountBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);

			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
			GetGroupIssueCountCommunityQuery.Builder queryBuilder = builderAdapter.getBuilder();

			return fetchGroupIssueCountCommunity(queryBuilder);
		}
	}

	/**
	 * A single request: the count comes straight from the Premium converter, with no paging
	 * adapter involved.
	 */
	private int fetchGroupIssueCount(GetGroupIssueCountQuery.Builder preconfiguredBuilder) {
		return gitLabClient.executeAndConvert(preconfiguredBuilder.build(),
			(queryData, topLevelErrors) -> GitLabIssueCountConverter.convertGroupIssueCount(
				queryData));
	}

	/**
	 * Community counterpart of fetchGroupIssueCount; it is also a single unpaged request.
	 */
	private int fetchGroupIssueCountCommunity(GetGroupIssueCountCommunityQuery.Builder preconfiguredBuilder) {
		return gitLabClient.executeAndConvert(preconfiguredBuilder.build(),
			(queryData, topLevelErrors) -> GitLabIssueCountConverter.convertGroupIssueCountCommunity(
				queryData));
	}

	/**
	 * Mirrors getBoardIssues in how the board id is chosen and checked, and fetches the scope
	 * first on Premium. The query only returns a count, so there is no notes step and no paging.
	 */
	public int getBoardIssueCount(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		String perimeter = synchronisation.getPerimeter();
		String boardId;
		if (syncForSprints) {
			boardId = GitLabRemoteSynchronisation.getSprintSelectValue(synchronisation.getRemoteSynchronisation());
		} else {
			boardId = synchronisation.getSelectValue();
		}

		// to be able to fetch a board's issue count, we need a board ID
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query group board issue count without a valid board ID.");
		}

		GitLabInstanceType instanceType = getInstanceType();
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// The scope request is needed even for a count, because the Premium count builder is
			// configured from it.
			GitLabBoardScope scope = getBoardScopePremium(synchronisation, boardId);
			FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBoardIssueCountQueryBuilderAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBoardIssueCountQueryBuilderAdapterPremium();
			GetGroupFilteredBoardIssueCountQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();

			return fetchBoardIssueCount(query);
		} else {
			FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBoardIssueCountQueryBuilderAdapterCommunity builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBoardIssueCountQueryBuilderAdapterCommunity();
			GetGroupFilteredBoardIssueCountCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(perimeter, boardId, builderAdapter).build();

			return fetchBoardIssueCountCommunity(query);
		}
	}

	/**
	 * One request; the converter turns the response into the board issue count.
	 */
	private int fetchBoardIssueCount(GetGroupFilteredBoardIssueCountQuery query) {
		return gitLabClient.executeAndConvert(query, (queryData, topLevelErrors) -> GitLabIssueCountConverter.convertGroupBoardIssueCount(queryData));
	}

	/**
	 * Community counterpart of fetchBoardIssueCount, built without a scope.
	 */
	private int fetchBoardIssueCountCommunity(GetGroupFilteredBoardIssueCountCommunityQuery query) {
		return gitLabClient.executeAndConvert(query, (queryData, topLevelErrors) -> GitLabIssueCountConverter.convertGroupBoardIssueCountCommunity(queryData));
	}

	/**
	 * Collects matching issue ids page by page. Unlike getIssues and getGroupIssueCount, it has no
	 * sprint flag, so the regular filter values are always used.
	 */
	public List<String> getGroupIssueIds(GitLabRemoteSynchronisation synchronisation) {
		String perimeter = synchronisation.getPerimeter();
		List<SynchronisationFilterValue> filterValues = synchronisation.getFilterValues();
		GitLabInstanceType instanceType = getInstanceType();

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.GroupIssueIdsBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.GroupIssueIdsBuilderAdapterPremium();
			builderAdapter.fullPath(perimeter);

			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
			GetGroupIssueIdsQuery.Builder queryBuilder = builderAdapter.getBuilder();

			return fetchGroupIssueIds(queryBuilder);
		} else {
			IssuesQueryBuilderAdapterCommunity.GroupIssueIdsBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.GroupIssueIdsBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);

			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
			GetGroupIssueIdsCommunityQuery.Builder queryBuilder = builderAdapter.getBuilder();

			return fetchGroupIssueIdsCommunity(queryBuilder);
		}
	}

	/**
	 * Pages through the Premium ids query and merges the per-page id lists with flattened.
	 */
	private List<String> fetchGroupIssueIds(GetGroupIssueIdsQuery.Builder preconfiguredBuilder) {
		GetGroupIssueIdsPagingAdapterPremium pagingAdapter = new GetGroupIssueIdsPagingAdapterPremium(preconfiguredBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(groupIssueIdsQueryData, topLevelErrors) -> GitLabIssueIdsConverter.convertGroupIssueIds(
				groupIssueIdsQueryData))
		);
	}

	/**
	 * Community counterpart of fetchGroupIssueIds, with its own paging adapter and converter.
	 */
	private List<String> fetchGroupIssueIdsCommunity(GetGroupIssueIdsCommunityQuery.Builder preconfiguredBuilder) {
		GetGroupIssueIdsPagingAdapterCommunity pagingAdapter = new GetGroupIssueIdsPagingAdapterCommunity(preconfiguredBuilder);

		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter,
			(data, topLevelErrors) -> GitLabIssueIdsConverter.convertGroupIssueIdsCommunity(
				data))
		);
	}

	/**
	 * Board variant of getGroupIssueIds: the board id always comes from getSelectValue, never from
	 * the sprint select value, and it must be non-blank.
	 */
	public List<String> getBoardIssueIds(GitLabRemoteSynchronisation synchronisation) {
		String perimeter = synchronisation.getPerimeter();
		String boardId = synchronisation.getSelectValue();

		// to be able to fetch a board's issue ids, we need a board ID
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query group board issue ids without a valid board ID.");
		}

		GitLabInstanceType instanceType = getInstanceType();
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// As in getBoardIssues, the scope is fetched before the ids query is built, because
			// the Premium builder needs it.
			GitLabBoardScope scope = getBoardScopePremium(synchronisation, boardId);
			FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBoardIssueIdsQueryBuilderAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.GroupBoardIssueIdsQueryBuilderAdapterPremium();
			GetGroupFilteredBoardIssueIdsQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();

			// The inherited helper receives the scope, the built query, the Premium ids converter
			// and the instance type, and its result is returned unchanged.
			return getBoardIssueIdsAndMergeWithNextPages(scope, query, (data, topLevelErrors) -> GitLabIssueIdsConverter.convertGroupBoardIssueIds(data), instanceType);
		} else {
			FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBoardIssueIdsQueryBuilderAdapterCommunity builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterCommunity.GroupBoardIssueIdsQueryBuilderAdapterCommunity();
			GetGroupFilteredBoardIssueIdsCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(perimeter, boardId, builderAdapter).build();
			// Community ids pass a null scope, matching the Community branch of getBoardIssues.
			return getBoardIssueIdsAndMergeWithNextPages(null, query, (data, topLevelErrors) -> GitLabIssueIdsConverter.convertGroupBoardIssueIdsCommunity(data), instanceType);
		}
	}
}
