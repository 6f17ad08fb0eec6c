/*
 * Pages through a group's boards. getAfterCursorQuery builds each request from a caller-prepared
 * builder, and hasNextPage with getEndCursor read the page info to continue or stop.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupBoardsQuery;

/**
 * Pages through the boards of a group with a builder already holding the other variables.
 */
public class GetGroupBoardsPagingAdapter implements PagingAdapter<GetGroupBoardsQuery.Data, GetGroupBoardsQuery.Data, GetGroupBoardsQuery.Variables> {

	/**
	 * Kept for every page; each call overwrites only the cursor and page size on it.
	 */
	private final GetGroupBoardsQuery.Builder builder;

	public GetGroupBoardsPagingAdapter(GetGroupBoardsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupBoardsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupBoardsQuery.Data data) {
		return pageInfo(data).map(GetGroupBoardsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupBoardsQuery.Data data) {
		// Returns null once hasNextPage is false, so callers need no separate check for the last
		// page.
		return pageInfo(data).filter(GetGroupBoardsQuery.PageInfo::hasNextPage).map(GetGroupBoardsQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * The path runs through group, then boards, then pageInfo; a null anywhere along it gives
	 * empty.
	 */
	private static Optional<GetGroupBoardsQuery.PageInfo> pageInfo(@Nullable GetGroupBoardsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupBoardsQuery.Data::group)
			.map(GetGroupBoardsQuery.Group::boards)
			.map(GetGroupBoardsQuery.Boards::pageInfo);
	}
}
