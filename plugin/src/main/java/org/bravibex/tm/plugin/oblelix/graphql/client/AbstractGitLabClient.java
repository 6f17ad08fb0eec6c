package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.adapter.BoardScopeFiltersAdapter;
import org.bravibex.tm.plugin.oblelix.adapter.FilteredBoardIssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.FilteredBoardIssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetBoardListIssueIdsPagingAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetBoardListIssueIdsPagingAdapterPremium;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetBoardListIssuesPagingAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetBoardListIssuesPagingAdapterPremium;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.converter.GitLabConverters;
import org.bravibex.tm.plugin.oblelix.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.oblelix.converter.GitLabIssueIdsConverter;
import org.bravibex.tm.plugin.oblelix.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.oblelix.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.IsEnterpriseEditionQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

import oblelix.com.apollographql.apollo.api.Error;
import oblelix.com.apollographql.apollo.api.Operation;
import oblelix.com.apollographql.apollo.api.Query;

/**
 * Base of the sub-clients: access to the owning GitLabClient, the edition check, and the paging of
 * board issues (a board query returns the first page of each of its lists; each list with more issues
 * is then paged on its own).
 */
public abstract class AbstractGitLabClient {

	/**
	 * Applies only to a list's pages after its first. Each further page costs one request.
	 */
	private static final int BOARD_LIST_PAGE_SIZE = 100;

	protected final GitLabClient gitLabClient;

	/**
	 * The client may still be under construction: nothing is called on it here.
	 */
	protected AbstractGitLabClient(GitLabClient gitLabClient) {
		this.gitLabClient = gitLabClient;
	}

	/**
	 * Asks the server whether it runs the Enterprise Edition (one request per call; needs GitLab 15.6+).
	 *
	 * @return false when the server says Community Edition or gives no answer in its data
	 * @throws org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException when the request fails
	 */
	public boolean isInstanceEnterpriseEdition() {
		IsEnterpriseEditionQuery query = IsEnterpriseEditionQuery.builder().build();
		// Top-level errors are not passed to the converter, and an empty result counts as
		// Community Edition.
		return gitLabClient.executeAndConvert(query, (data, topLevelErrors) -> GitLabConverters.extractIsEnterpriseEdition(data))
			.orElse(false);
	}

	/**
	 * @return the items of every page, in page order
	 */
	protected static <T> List<T> flattened(Collection<? extends Collection<T>> pages) {
		List<T> items = new ArrayList<>();
		// Empty input gives an empty list. Each call builds a new, mutable list.
		pages.forEach(items::addAll);
		return items;
	}

	/**
	 * Fills a Premium filtered board query with the perimeter's full path, the board id and the board's
	 * scope.
	 *
	 * @return the adapter's builder
	 */
	protected <B> B getFilteredBoardIssuesQueryBuilderPremium(String perimeter, String boardId, GitLabBoardScope scope,
															  FilteredBoardIssuesQueryBuilderAdapterPremium<B> adapter) {
		adapter.fullPath(perimeter);
		adapter.boardId(boardId);
		applyBoardScope(scope, adapter);
		return adapter.getBuilder();
	}

	/**
	 * Fills a Community filtered board query with the perimeter's full path and the board id (Community
	 * boards have no scope).
	 *
	 * @return the adapter's builder
	 */
	protected <B> B getFilteredBoardIssuesQueryBuilderCommunity(String perimeter, String boardId,
																FilteredBoardIssuesQueryBuilderAdapterCommunity<B> adapter) {
		adapter.fullPath(perimeter);
		adapter.boardId(boardId);
		return adapter.getBuilder();
	}

	/**
	 * Runs a board query, then fetches the remaining pages of each list whose first page was not the
	 * last, with the same scope (Premium) or none (Community).
	 *
	 * @return the issues of every list, the first pages first
	 */
	protected <D extends Operation.Data, T, V extends Operation.Variables> List<GitLabIssue> getBoardIssuesAndMergeWithNextPages(
		@Nullable GitLabBoardScope scope,
		Query<D, T, V> query,
		BiFunction<T, List<Error>, GitLabIssueConverter.BoardIssuesFirstPageResult> converter,
		GitLabInstanceType instanceType
	) {
		// One request. Each list's end cursor is present only when more issues follow its first
		// page.
		GitLabIssueConverter.BoardIssuesFirstPageResult firstPage = gitLabClient.executeAndConvert(query, converter::apply);
		List<GitLabIssue> issues = new ArrayList<>(firstPage.issues());
		// Lists are paged one after another in the map's iteration order, which also sets the
		// order of the appended issues.
		firstPage.endCursorByBoardListId().forEach((listId, endCursor) ->
			endCursor.ifPresent(cursor -> issues.addAll(getBoardListNextIssues(scope, listId, cursor, instanceType))));
		return issues;
	}

	/**
	 * Same as getBoardIssuesAndMergeWithNextPages, for issue global ids.
	 *
	 * @return the issue ids of every list, the first pages first
	 */
	protected <D extends Operation.Data, T, V extends Operation.Variables> List<String> getBoardIssueIdsAndMergeWithNextPages(
		@Nullable GitLabBoardScope scope,
		Query<D, T, V> query,
		BiFunction<T, List<Error>, GitLabIssueIdsConverter.BoardIssueIdsFirstPageResult> converter,
		GitLabInstanceType instanceType
	) {
		GitLabIssueIdsConverter.BoardIssueIdsFirstPageResult firstPage = gitLabClient.executeAndConvert(query, converter::apply);
		List<String> issueIds = new ArrayList<>(firstPage.gitLabIssueIds);
		// Same order rules as for issues: first-page ids come first, then each list's further ids
		// in map order.
		firstPage.endCursorByBoardListId.forEach((listId, endCursor) ->
			endCursor.ifPresent(cursor -> issueIds.addAll(getBoardListNextIssueIds(scope, listId, cursor, instanceType))));
		return issueIds;
	}

	private List<GitLabIssue> getBoardListNextIssues(@Nullable GitLabBoardScope scope, String listId, String cursor, GitLabInstanceType instanceType) {
		// Only PREMIUM reapplies the scope. For any other type the scope argument is ignored.
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			BoardScopeFiltersAdapter.BoardListIssuesAdapter adapter = new BoardScopeFiltersAdapter.BoardListIssuesAdapter();
			adapter.getBuilder().listId(listId);
			applyBoardScope(scope, adapter);
			// Paging starts after the first page's cursor, so the first page's issues are not
			// added twice.
			return flattened(gitLabClient.executeAndConvertAllPagesAfter(BOARD_LIST_PAGE_SIZE,
				new GetBoardListIssuesPagingAdapterPremium(adapter.getBuilder()),
				(data, topLevelErrors) -> GitLabIssueConverter.convertBoardListIssuesPremium(data), cursor));
		}
		GetBoardListIssuesCommunityQuery.Builder builder = GetBoardListIssuesCommunityQuery.builder().listId(listId);
		return flattened(gitLabClient.executeAndConvertAllPagesAfter(BOARD_LIST_PAGE_SIZE,
			new GetBoardListIssuesPagingAdapterCommunity(builder),
			(data, topLevelErrors) -> GitLabIssueConverter.convertBoardListIssuesCommunity(data), cursor));
	}

	private List<String> getBoardListNextIssueIds(@Nullable GitLabBoardScope scope, String listId, String cursor, GitLabInstanceType instanceType) {
		if (GitLabInstanceType.PREMIUM.equals(instanceType)) {
			BoardScopeFiltersAdapter.BoardListIssueIdsAdapter adapter = new BoardScopeFiltersAdapter.BoardListIssueIdsAdapter();
			adapter.getBuilder().listId(listId);
			applyBoardScope(scope, adapter);
			return flattened(gitLabClient.executeAndConvertAllPagesAfter(BOARD_LIST_PAGE_SIZE,
				new GetBoardListIssueIdsPagingAdapterPremium(adapter.getBuilder()),
				(data, topLevelErrors) -> GitLabIssueIdsConverter.convertBoardListIssueIdsPremium(data), cursor));
		}
		GetBoardListIssueIdsCommunityQuery.Builder builder = GetBoardListIssueIdsCommunityQuery.builder().listId(listId);
		return flattened(gitLabClient.executeAndConvertAllPagesAfter(BOARD_LIST_PAGE_SIZE,
			new GetBoardListIssueIdsPagingAdapterCommunity(builder),
			(data, topLevelErrors) -> GitLabIssueIdsConverter.convertBoardListIssueIdsCommunity(data), cursor));
	}

	/**
	 * Sets the filters of a board scope. GitLab gives the board's special milestones and iterations
	 * (Upcoming, Started, Any, None, Current) negative or zero ids: they become wildcards. A weight below
	 * zero means any weight.
	 */
	private static void applyBoardScope(@Nullable GitLabBoardScope scope, BoardScopeFiltersAdapter<?> adapter) {
		// A null scope sets no filter, as for Community boards.
		if (scope == null) {
			return;
		}
		// An empty label list sets no label filter at all rather than matching no labels. labels()
		// must not be null.
		if (!scope.labels().isEmpty()) {
			adapter.labelName(scope.labels());
		}
		String milestoneId = idOf(scope.milestone());
		if (milestoneId != null) {
			// Only the part after the last '/' is compared: a global id ending in "/-2" becomes
			// the UPCOMING wildcard.
			switch (numericIdOf(milestoneId)) {
				case "0" -> adapter.milestoneWildcardId(MilestoneWildcardId.NONE);
				case "-1" -> adapter.milestoneWildcardId(MilestoneWildcardId.ANY);
				case "-2" -> adapter.milestoneWildcardId(MilestoneWildcardId.UPCOMING);
				case "-3" -> adapter.milestoneWildcardId(MilestoneWildcardId.STARTED);
				// A real milestone is filtered by its title, not by its id.
				default -> adapter.milestoneTitle(scope.milestone().getTitle());
			}
		}
		String iterationId = idOf(scope.iteration());
		if (iterationId != null) {
			switch (numericIdOf(iterationId)) {
				case "0" -> adapter.iterationWildcardId(IterationWildcardId.NONE);
				case "-1" -> adapter.iterationWildcardId(IterationWildcardId.ANY);
				// Only 0, -1 and -4 are mapped here. An iteration id of -2 or -3 falls to the
				// default and is sent as an iteration id.
				case "-4" -> adapter.iterationWildcardId(IterationWildcardId.CURRENT);
				// A real iteration is filtered by its full global id, unlike a milestone.
				default -> adapter.iterationId(List.of(iterationId));
			}
		}
		String assigneeUsername = idOf(scope.assignee());
		if (assigneeUsername != null) {
			// The assignee reference's id is sent as the username.
			adapter.assigneeUsername(List.of(assigneeUsername));
		}
		// Worked example: weight -1 sets no filter, while weight 0 filters on "0". A null weight
		// also sets none.
		if (scope.weight() != null && scope.weight() >= 0) {
			adapter.weight(String.valueOf(scope.weight()));
		}
	}

	private static String idOf(@Nullable GitLabNamedReferenceDto reference) {
		return reference == null ? null : reference.getId();
	}

	private static String numericIdOf(String globalId) {
		// With no '/', lastIndexOf gives -1, so the whole string is kept: "-1" alone is still read
		// as ANY.
		return globalId.substring(globalId.lastIndexOf('/') + 1);
	}
}
