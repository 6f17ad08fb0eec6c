/*
 * Walks the issues of one board list with the Community query. getAfterCursorQuery builds the
 * request for a cursor, and the two page-info readers stop the walk when the server reports no
 * further page.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssuesCommunityQuery;

/**
 * Pages through the issues of one board list (Community query) with a builder already holding the other variables.
 */
public class GetBoardListIssuesPagingAdapterCommunity implements PagingAdapter<GetBoardListIssuesCommunityQuery.Data, GetBoardListIssuesCommunityQuery.Data, GetBoardListIssuesCommunityQuery.Variables> {

	/**
	 * The caller fills this with every variable except cursor and page size, which are set anew
	 * for each page.
	 */
	private final GetBoardListIssuesCommunityQuery.Builder builder;

	public GetBoardListIssuesPagingAdapterCommunity(GetBoardListIssuesCommunityQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetBoardListIssuesCommunityQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// A null cursor goes to the builder as given, with no default put in its place.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetBoardListIssuesCommunityQuery.Data data) {
		return pageInfo(data).map(GetBoardListIssuesCommunityQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetBoardListIssuesCommunityQuery.Data data) {
		// Returns the end cursor only when hasNextPage is true; otherwise it returns null,
		// whatever endCursor holds.
		return pageInfo(data).filter(GetBoardListIssuesCommunityQuery.PageInfo::hasNextPage).map(GetBoardListIssuesCommunityQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * Each map step turns a null field into empty, so partial responses count as the end of
	 * paging.
	 */
	private static Optional<GetBoardListIssuesCommunityQuery.PageInfo> pageInfo(@Nullable GetBoardListIssuesCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssuesCommunityQuery.Data::boardList)
			.map(GetBoardListIssuesCommunityQuery.BoardList::issues)
			.map(GetBoardListIssuesCommunityQuery.Issues::pageInfo);
	}
}
