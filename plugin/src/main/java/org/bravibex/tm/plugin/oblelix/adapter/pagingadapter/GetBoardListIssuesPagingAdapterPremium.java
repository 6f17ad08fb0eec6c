/*
 * Walks the issues of one board list using the Premium query. A shared builder produces each page
 * request, and the page info read back tells the pager whether to continue and from which cursor.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssuesQuery;

/**
 * Pages through the issues of one board list (Premium query) with a builder already holding the other variables.
 */
public class GetBoardListIssuesPagingAdapterPremium implements PagingAdapter<GetBoardListIssuesQuery.Data, GetBoardListIssuesQuery.Data, GetBoardListIssuesQuery.Variables> {

	/**
	 * One builder serves all pages; only the cursor and page size change between calls.
	 */
	private final GetBoardListIssuesQuery.Builder builder;

	public GetBoardListIssuesPagingAdapterPremium(GetBoardListIssuesQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetBoardListIssuesQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetBoardListIssuesQuery.Data data) {
		return pageInfo(data).map(GetBoardListIssuesQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetBoardListIssuesQuery.Data data) {
		// A last page gives null here even if the server still sends an end cursor.
		return pageInfo(data).filter(GetBoardListIssuesQuery.PageInfo::hasNextPage).map(GetBoardListIssuesQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * A missing data, boardList, issues or pageInfo makes this empty, which stops paging.
	 */
	private static Optional<GetBoardListIssuesQuery.PageInfo> pageInfo(@Nullable GetBoardListIssuesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssuesQuery.Data::boardList)
			.map(GetBoardListIssuesQuery.BoardList::issues)
			.map(GetBoardListIssuesQuery.Issues::pageInfo);
	}
}
