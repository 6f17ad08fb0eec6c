/*
 * Reads project-level data from a GitLab server over GraphQL, using the `gitLabClient` it passes
 * to `AbstractGitLabClient`. Simple lookups (members, labels, milestones, epics, iterations,
 * boards) build a query for the project path and hand a paging adapter to
 * `executeAndConvertAllPages`. The per-page results go through the inherited `flattened` helper,
 * which returns one list. The issue, issue-count and issue-id methods first pick the premium or
 * community query family from `getInstanceType`, then copy the sync configuration's filters or
 * board into that query. Board-based premium calls need one extra request for the board scope
 * before the issue query can be built.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.List;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.adapter.FilteredBoardIssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.FilteredBoardIssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.IssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.IssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectBoardsPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectEpicsPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectIssueIdsPagingAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectIssueIdsPagingAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectIssuesPagingAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectIssuesPagingAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectIterationsPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectLabelPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectMembersPagingAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetProjectMilestonesPagingAdapter;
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
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersCommunity;
import org.bravibex.tm.plugin.oblelix.graphql.client.issuesquery.GitLabIssueQueryFilterBuildersPremium;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectBoardScopeQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectBoardsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectEpicsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectLabelsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectMembersQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectMilestonesQuery;

/**
 * Holds no state of its own: every request goes through the `gitLabClient` inherited from the
 * superclass, so instances can be reused across calls as far as this class is concerned.
 */
public class GitLabProjectClient extends AbstractGitLabClient{

	/**
	 * The given client is stored by the superclass and used by every method below as
	 * `gitLabClient`.
	 */
	public GitLabProjectClient(GitLabClient gitLabClient) {
		super(gitLabClient);
	}

	/**
	 * Looks up the project's id from its full path; `perimeter` is used as that full path
	 * throughout this class.
	 */
	public Optional<String> getId(String perimeter) {
		GetProjectIdQuery query = GetProjectIdQuery.builder()
			.fullPath(perimeter)
			.build();
		// Single request, no paging; the converter reads only the response data and never looks at
		// `topLevelErrors`.
		return gitLabClient.executeAndConvert(query, (data, topLevelErrors) -> GitLabConverters.extractProjectId(data));
	}

	/**
	 * Collects every member of the project across all result pages.
	 */
	public List<GitLabUserDto> getMembers(String perimeter) {
    	GetProjectMembersQuery.Builder queryBuilder = GetProjectMembersQuery.builder();
    	// The builder is filled with the path here but not built; the paging adapter receives the
    	// builder so it can produce one query per page.
    	queryBuilder.fullPath(perimeter);
    	GetProjectMembersPagingAdapter pagingAdapter = new GetProjectMembersPagingAdapter(queryBuilder);
		// Each page is converted to users on its own, and `flattened` joins the per-page results
		// into the single returned list.
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectMembersData, topLevelErrors) -> GitLabMemberConverter.convertProjectGitLabUsers(projectMembersData)));
	}

	/**
	 * Returns label values as plain strings, gathered from all pages in the same way as
	 * `getMembers`.
	 */
	public List<String> getLabels(String perimeter) {
    	GetProjectLabelsQuery.Builder queryBuilder = GetProjectLabelsQuery.builder()
			.fullPath(perimeter);
    	GetProjectLabelPagingAdapter pagingAdapter = new GetProjectLabelPagingAdapter(queryBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectLabelsData, topLevelErrors) -> GitLabLabelConverter.convertProjectLabels(projectLabelsData)));
	}

    /**
     * Returns every milestone of the project, read across all pages with the shared paging
     * pattern.
     */
    public List<MilestoneDto> getMilestones(String perimeter) {
    	GetProjectMilestonesQuery.Builder queryBuilder = GetProjectMilestonesQuery.builder()
			.fullPath(perimeter);
    	GetProjectMilestonesPagingAdapter pagingAdapter = new GetProjectMilestonesPagingAdapter(queryBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectMilestonesData, topLevelErrors) -> GitLabMilestoneConverter.convertProjectMilestones(projectMilestonesData)));
    }

	/**
	 * Returns the project's epics as named references, using the same paging and flattening steps
	 * as the other list lookups.
	 */
	public List<GitLabNamedReferenceDto> getEpics(String perimeter) {
    	GetProjectEpicsQuery.Builder queryBuilder = GetProjectEpicsQuery.builder()
			.fullPath(perimeter);
    	GetProjectEpicsPagingAdapter pagingAdapter = new GetProjectEpicsPagingAdapter(queryBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectEpicsData, topLevelErrors) -> GitLabEpicConverter.convertProjectEpics(projectEpicsData)));
    }

	/**
	 * Returns every iteration of the project, following the same builder, adapter and flatten
	 * sequence.
	 */
	public List<IterationDto> getIterations(String perimeter) {
    	GetProjectIterationsQuery.Builder queryBuilder = GetProjectIterationsQuery.builder()
			.fullPath(perimeter);
    	GetProjectIterationsPagingAdapter pagingAdapter = new GetProjectIterationsPagingAdapter(queryBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectIterationsData, topLevelErrors) -> GitLabIterationConverter.convertProjectIterations(projectIterationsData)));
    }

	/**
	 * Returns the project's boards as named references; a board value from here is what the board
	 * issue methods below later read as the board ID.
	 */
	public List<GitLabNamedReferenceDto> getBoards(String perimeter) {
		GetProjectBoardsQuery.Builder queryBuilder = GetProjectBoardsQuery.builder()
			.fullPath(perimeter);
		GetProjectBoardsPagingAdapter pagingAdapter = new GetProjectBoardsPagingAdapter(queryBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (data, topLevelErrors) -> GitLabBoardConverter.convertProjectBoards(data)));
	}

	/**
	 * <p>
	 *    Fetches issues for given sync configuration.
	 * </p>
	 * @param synchronisation
	 * @return
	 */
	public IssueFetchResult getProjectIssues(GitLabRemoteSynchronisation synchronisation){
		// Uses the main sync filters, never the sprint filters.
		return getProjectIssues(synchronisation, false);
	}

	/**
	 * <p>
	 *    Fetches issues for given sync configuration, or uses the sprint sync filters instead if syncForSprint
	 *    is set to true.
	 * </p>
	 * @param synchronisation , syncForSprint
	 * @return
	 */
	public IssueFetchResult getProjectIssues(GitLabRemoteSynchronisation synchronisation, Boolean syncForSprint){
		// The perimeter is the same in both modes; only the source of the filter values changes.
		String perimeter = synchronisation.getPerimeter();
		GitLabInstanceType instanceType = getInstanceType();
		List<SynchronisationFilterValue> filterValues;
		// The flag is a boxed `Boolean`, so passing null throws a NullPointerException at this
		// unboxing check.
		if(syncForSprint){
			// override the SyncFilters by Sprint Filters to override the main sync config
			filterValues = GitLabRemoteSynchronisation.getSprintFilterValues(synchronisation.getRemoteSynchronisation());
		}else{
			// Main mode reads the filters stored on the synchronisation itself, while sprint mode
			// reads them from its underlying remote synchronisation through a static helper.
			filterValues = synchronisation.getFilterValues();
		}

		// Any instance type other than PREMIUM takes the community branch; `getInstanceType` can
		// only return PREMIUM or COMMUNITY.
		if(GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium();
			// The path is set on the adapter first, and the filters are added to that same
			// builder, so the finished query holds both.
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
			GetProjectIssuesQuery.Builder queryBuilder = builderAdapter.getBuilder();
			// The result records the project perimeter type and the detected instance type
			// alongside the issues, so callers can tell which converter shaped them.
			return new IssueFetchResult(PerimeterType.PROJECT, instanceType, fetchAllProjectIssuesPremium(queryBuilder));
		} else {
			IssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
			GetProjectIssuesCommunityQuery.Builder queryBuilder = builderAdapter.getBuilder();
			return new IssueFetchResult(PerimeterType.PROJECT, instanceType, fetchAllProjectIssuesCommunity(queryBuilder));
		}
	}

	/**
	 * Pages through the premium project issue query, reusing the path and filters already set on
	 * the builder for every page.
	 */
	private List<GitLabIssue> fetchAllProjectIssuesPremium(GetProjectIssuesQuery.Builder preconfiguredBuilder) {
    	GetProjectIssuesPagingAdapterPremium pagingAdapter = new GetProjectIssuesPagingAdapterPremium(preconfiguredBuilder);
		// Each page is converted with the premium issue converter, and the per-page results are
		// flattened into one list.
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectIssuesQueryData, topLevelErrors) -> GitLabIssueConverter.convertProjectIssuesPremium(projectIssuesQueryData)));
    }

	/**
	 * Community counterpart of the premium fetch: it uses the community paging adapter and
	 * converter and takes the same flattening step.
	 */
	private List<GitLabIssue> fetchAllProjectIssuesCommunity(GetProjectIssuesCommunityQuery.Builder preconfiguredBuilder) {
		GetProjectIssuesPagingAdapterCommunity pagingAdapter = new GetProjectIssuesPagingAdapterCommunity(preconfiguredBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectIssuesQueryData, topLevelErrors) -> GitLabIssueConverter.convertProjectIssuesCommunity(projectIssuesQueryData)));
	}

	/**
	 * <p>
	 *    Fetches issues for given sync configuration.
	 *
	 *    If all issues are not returned from the first request (because of pagination), issue fetching
	 *    is continued using the strategy from {@link AbstractGitLabClient#getBoardIssuesAndMergeWithNextPages(GitLabBoardScope, Object, BiFunction, GitLabInstanceType)}.
	 * </p>
	 * @param synchronisation
	 * @return
	 */
	public IssueFetchResult getBoardIssues(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		// In sprint mode the board comes from the remote synchronisation's sprint select value;
		// otherwise it comes from the synchronisation's own select value.
		String perimeter = synchronisation.getPerimeter();
		String boardId;
		if(syncForSprints){
			boardId = GitLabRemoteSynchronisation.getSprintSelectValue(synchronisation.getRemoteSynchronisation());
		}else {
			boardId = synchronisation.getSelectValue();
		}

		// A null, empty or whitespace-only board ID stops the call here, before the instance type
		// is checked or any request is sent.
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query project board issues without a valid board ID.");
		}

		// The instance type is only looked up after the board ID passes validation.
		GitLabInstanceType instanceType = getInstanceType();

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// Premium needs the board's scope before the issue query can be built, because the
			// scope is passed into the query builder; this costs one extra request per call.
			GitLabBoardScope scope = getBoardScopePremium(perimeter, boardId);
			FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBuilderAdapterPremium();
			// The shared superclass helper fills the builder with path, board and scope, and the
			// query is built once here for the first request.
			GetProjectFilteredBoardIssuesQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();

			// The scope is passed again so the merge helper can use it while fetching later pages.
			return new IssueFetchResult(PerimeterType.PROJECT,
				GitLabInstanceType.PREMIUM,
				getBoardIssuesAndMergeWithNextPages(
					scope,
					query,
					(data, topLevelErrors) -> GitLabIssueConverter.convertProjectBoardIssuesPremium(data),
					instanceType
				)
			);
		} else {
			// The community path never asks for a board scope, so it passes null where the premium
			// path passes the scope.
			FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBuilderAdapterCommunity();
			GetProjectFilteredBoardIssuesCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(perimeter, boardId, builderAdapter).build();
			// The instance type is recorded as the COMMUNITY constant, which in this branch equals
			// the detected `instanceType`.
			return new IssueFetchResult(PerimeterType.PROJECT,
				GitLabInstanceType.COMMUNITY,
				getBoardIssuesAndMergeWithNextPages(
					null,
					query,
					(data, topLevelErrors) -> GitLabIssueConverter.convertProjectBoardIssuesCommunity(data),
					instanceType
				)
			);
		}
	}

	/**
	 * Builds a scope query from the project path and board ID and converts the single response
	 * into a `GitLabBoardScope`.
	 */
	private GitLabBoardScope getBoardScopePremium(String perimeter, String boardId) {
		GetProjectBoardScopeQuery scopeQuery = GetProjectBoardScopeQuery.builder()
			.fullPath(perimeter)
			.boardId(boardId)
			.build();
		// Only the premium branches call this method, so community instances never send a scope
		// request.
		return gitLabClient.executeAndConvert(scopeQuery, (data, topLevelErrors) -> GitLabBoardScopeConverter.convertProjectBoardScope(data));
	}

	/**
	 * Maps the superclass's edition check to one of two values: an enterprise-edition instance
	 * gives PREMIUM, anything else gives COMMUNITY.
	 */
	public GitLabInstanceType getInstanceType() {
		return isInstanceEnterpriseEdition() ? GitLabInstanceType.PREMIUM : GitLabInstanceType.COMMUNITY;
	}

	/**
	 * <p>
	 *    Fetches issues count for given sync configuration.
	 * </p>
	 * @param synchronisation
	 * @return
	 */
	public int getProjectIssueCount(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		// Uses the same filter selection as `getProjectIssues`, but the flag here is a primitive
		// `boolean`, so it cannot be null.
		String perimeter = synchronisation.getPerimeter();
		List<SynchronisationFilterValue> filterValues;
		if(syncForSprints) {
			filterValues = GitLabRemoteSynchronisation.getSprintFilterValues(synchronisation.getRemoteSynchronisation());
		}	else {
			filterValues = synchronisation.getFilterValues();
		}
		GitLabInstanceType instanceType = getInstanceType();
		// The count builders come from the same adapter families as the issue builders, so the
		// same filter code applies to counts.
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.ProjectIssueCountBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.ProjectIssueCountBuilderAdapterPremium();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
			GetProjectIssueCountQuery.Builder queryBuilder = builderAdapter.getBuilder();
			// Counts come from one request with no paging, because the converter reads a single
			// number from the response.
			return fetchProjectIssueCount(queryBuilder);
		} else {
			IssuesQueryBuilderAdapterCommunity.ProjectIssueCountBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.ProjectIssueCountBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
			GetProjectIssueCountCommunityQuery.Builder queryBuilder = builderAdapter.getBuilder();
			return fetchProjectIssueCountCommunity(queryBuilder);
		}
	}

	/**
	 * Builds the premium count query and converts the response to an `int` with the premium count
	 * converter.
	 */
	private int fetchProjectIssueCount(GetProjectIssueCountQuery.Builder preconfiguredBuilder) {
		return gitLabClient.executeAndConvert(preconfiguredBuilder.build(), (queryData, topLevelErrors) -> GitLabIssueCountConverter.convertProjectIssueCount(queryData));
	}

	/**
	 * Community variant: it builds the community count query and uses the community count
	 * converter.
	 */
	private int fetchProjectIssueCountCommunity(GetProjectIssueCountCommunityQuery.Builder preconfiguredBuilder) {
		return gitLabClient.executeAndConvert(preconfiguredBuilder.build(), (queryData, topLevelErrors) -> GitLabIssueCountConverter.convertProjectIssueCountCommunity(queryData));
	}

	/**
	 * <p>
	 *    Fetches the issue count for a board, based on the given sync configuration.
	 * </p>
	 * @param synchronisation
	 * @return
	 */
	public int getBoardIssueCount(GitLabRemoteSynchronisation synchronisation, boolean syncForSprints) {
		// The board ID is chosen exactly as in `getBoardIssues`, so a count and a fetch with the
		// same flag target the same board.
		String perimeter = synchronisation.getPerimeter();
		String boardId;
		if(syncForSprints) {
			boardId = GitLabRemoteSynchronisation.getSprintSelectValue(synchronisation.getRemoteSynchronisation());
		}	else {
			boardId = synchronisation.getSelectValue();
		}
		// Same blank check as for the issue fetch, with a message that names the count; nothing is
		// sent when it fails.
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query project board issue count without a valid board ID.");
		}

		GitLabInstanceType instanceType = getInstanceType();
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// The premium count also needs the board scope first, so a premium board count makes
			// two requests.
			GitLabBoardScope scope = getBoardScopePremium(perimeter, boardId);
			FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBoardIssueCountQueryBuilderAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBoardIssueCountQueryBuilderAdapterPremium();
			GetProjectFilteredBoardIssueCountQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();
			// Unlike the issue fetch, the count uses a single built query and no page merging.
			return fetchBoardIssueCount(query);
		} else {
			// The community count builds its query without a scope, using the community count
			// adapter.
			FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBoardIssueCountQueryBuilderAdapterCommunity builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBoardIssueCountQueryBuilderAdapterCommunity();
			GetProjectFilteredBoardIssueCountCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(perimeter, boardId, builderAdapter).build();
			return fetchBoardIssueCountCommunity(query);
		}
	}

	/**
	 * Executes the premium board count query once and converts the response to an `int`.
	 */
	private int fetchBoardIssueCount(GetProjectFilteredBoardIssueCountQuery query) {
		return gitLabClient.executeAndConvert(query, (queryData, topLevelErrors) -> GitLabIssueCountConverter.convertProjectBoardIssueCount(queryData));
	}

	/**
	 * Executes the community board count query once and converts it with the community converter.
	 */
	private int fetchBoardIssueCountCommunity(GetProjectFilteredBoardIssueCountCommunityQuery query) {
		return gitLabClient.executeAndConvert(query, (queryData, topLevelErrors) -> GitLabIssueCountConverter.convertProjectBoardIssueCountCommunity(queryData));
	}

	/**
	 * <p>
	 *    Fetches issue ids for given sync configuration.
	 * </p>
	 * @param synchronisation
	 * @return
	 */
	public List<String> getProjectIssueIds(GitLabRemoteSynchronisation synchronisation){
		// Project issue ids have no sprint mode: only the main filters are used.
		String perimeter = synchronisation.getPerimeter();
		List<SynchronisationFilterValue> filterValues = synchronisation.getFilterValues();
		GitLabInstanceType instanceType = getInstanceType();
		// The premium and community branches differ only in the adapter, query and converter
		// types; path and filters are applied the same way.
		if(GitLabInstanceType.PREMIUM.equals(instanceType)) {
			IssuesQueryBuilderAdapterPremium.ProjectIssueIdsBuilderAdapterPremium builderAdapter = new IssuesQueryBuilderAdapterPremium.ProjectIssueIdsBuilderAdapterPremium();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersPremium.appendFilters(builderAdapter, filterValues);
			GetProjectIssueIdsQuery.Builder queryBuilder = builderAdapter.getBuilder();
			return fetchProjectIssueIds(queryBuilder);
		} else {
			IssuesQueryBuilderAdapterCommunity.ProjectIssueIdsBuilderAdapterCommunity builderAdapter = new IssuesQueryBuilderAdapterCommunity.ProjectIssueIdsBuilderAdapterCommunity();
			builderAdapter.fullPath(perimeter);
			GitLabIssueQueryFilterBuildersCommunity.appendFilters(builderAdapter, filterValues);
			GetProjectIssueIdsCommunityQuery.Builder queryBuilder = builderAdapter.getBuilder();
			return fetchProjectIssueIdsCommunity(queryBuilder);
		}
	}

	/**
	 * Pages through the premium id query; ids from all pages are flattened into one list of
	 * strings.
	 */
	private List<String> fetchProjectIssueIds(GetProjectIssueIdsQuery.Builder preconfiguredBuilder) {
		GetProjectIssueIdsPagingAdapterPremium pagingAdapter = new GetProjectIssueIdsPagingAdapterPremium(preconfiguredBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectIssueIdsQueryData, topLevelErrors) -> GitLabIssueIdsConverter.convertProjectIssueIds(projectIssueIdsQueryData)));
	}

	/**
	 * Community variant of the id fetch, with its own paging adapter and converter.
	 */
	private List<String> fetchProjectIssueIdsCommunity(GetProjectIssueIdsCommunityQuery.Builder preconfiguredBuilder) {
		GetProjectIssueIdsPagingAdapterCommunity pagingAdapter = new GetProjectIssueIdsPagingAdapterCommunity(preconfiguredBuilder);
		return flattened(gitLabClient.executeAndConvertAllPages(100, pagingAdapter, (projectIssueIdsQueryData, topLevelErrors) -> GitLabIssueIdsConverter.convertProjectIssueIdsCommunity(projectIssueIdsQueryData)));
	}

	/**
	 * <p>
	 *    Fetches issue ids for given sync configuration.
	 *
	 *    If all ids are not returned from the first request (because of pagination), issue id fetching
	 *    is continued using the strategy from {@link AbstractGitLabClient#getBoardIssueIdsAndMergeWithNextPages(GitLabBoardScope, Object, BiFunction, GitLabInstanceType)}.
	 * </p>
	 * @param synchronisation
	 * @return
	 */
	public List<String> getBoardIssueIds(GitLabRemoteSynchronisation synchronisation) {
		String perimeter = synchronisation.getPerimeter();
		// Only the main select value is used; there is no sprint board override here, unlike
		// `getBoardIssues`.
		String boardId = synchronisation.getSelectValue();

		// Rejects a null, empty or whitespace-only board ID before any request is sent.
		if (boardId == null || boardId.isBlank()) {
			throw new UnsupportedOperationException("Cannot query project board issue ids without a valid board ID.");
		}

		GitLabInstanceType instanceType = getInstanceType();

		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			// As with issues and counts, the premium path fetches the board scope before building
			// the id query.
			GitLabBoardScope scope = getBoardScopePremium(perimeter, boardId);
			FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBoardIssueIdsQueryBuilderAdapterPremium builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterPremium.ProjectBoardIssueIdsQueryBuilderAdapterPremium();
			GetProjectFilteredBoardIssueIdsQuery query = getFilteredBoardIssuesQueryBuilderPremium(perimeter, boardId, scope, builderAdapter).build();

			// The result is returned as a bare list of ids, with no fetch-result wrapper, unlike
			// `getBoardIssues`.
			return getBoardIssueIdsAndMergeWithNextPages(
				scope,
				query,
				(data, topLevelErrors) -> GitLabIssueIdsConverter.convertProjectBoardIssueIds(data),
				instanceType
			);
		} else {
			// The community path passes a null scope to the merge helper, just as the community
			// board issue fetch does.
			FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBoardIssueIdsQueryBuilderAdapterCommunity builderAdapter = new FilteredBoardIssuesQueryBuilderAdapterCommunity.ProjectBoardIssueIdsQueryBuilderAdapterCommunity();
			GetProjectFilteredBoardIssueIdsCommunityQuery query = getFilteredBoardIssuesQueryBuilderCommunity(perimeter, boardId, builderAdapter).build();

			return getBoardIssueIdsAndMergeWithNextPages(
				null,
				query,
				(data, topLevelErrors) -> GitLabIssueIdsConverter.convertProjectBoardIssueIdsCommunity(data),
				instanceType
			);
		}
	}
}
