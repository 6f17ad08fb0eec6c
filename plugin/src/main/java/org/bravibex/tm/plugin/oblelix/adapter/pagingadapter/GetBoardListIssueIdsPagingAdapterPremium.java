/*
 * Pages through the issue ids of one board list using the Premium query. Each request is built
 * from a shared builder, and the page info read back decides whether another page follows and
 * which cursor continues it.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssueIdsQuery;

/**
 * Pages through the issue ids of one board list (Premium query) with a builder already holding the other variables.
 */
public class GetBoardListIssueIdsPagingAdapterPremium implements PagingAdapter<GetBoardListIssueIdsQuery.Data, GetBoardListIssueIdsQuery.Data, GetBoardListIssueIdsQuery.Variables> {

	/**
	 * The same instance is used for every page; each request rewrites only the cursor and page
	 * size.
	 */
	private final GetBoardListIssueIdsQuery.Builder builder;

	public GetBoardListIssueIdsPagingAdapterPremium(GetBoardListIssueIdsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetBoardListIssueIdsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetBoardListIssueIdsQuery.Data data) {
		return pageInfo(data).map(GetBoardListIssueIdsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetBoardListIssueIdsQuery.Data data) {
		// Filtering on hasNextPage first means a finished listing gives null, never a stale
		// cursor.
		return pageInfo(data).filter(GetBoardListIssueIdsQuery.PageInfo::hasNextPage).map(GetBoardListIssueIdsQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * A null response or a missing boardList, issues or pageInfo yields empty, and hasNextPage
	 * then answers false.
	 */
	private static Optional<GetBoardListIssueIdsQuery.PageInfo> pageInfo(@Nullable GetBoardListIssueIdsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssueIdsQuery.Data::boardList)
			.map(GetBoardListIssueIdsQuery.BoardList::issues)
			.map(GetBoardListIssueIdsQuery.Issues::pageInfo);
	}
}
