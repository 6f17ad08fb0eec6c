/*
 * Pages through a group's epics. A prepared builder gets a new cursor and page size for each
 * request, and the page info in each response decides whether another request follows.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupEpicsQuery;

/**
 * Pages through the epics of a group with a builder already holding the other variables.
 */
public class GetGroupEpicsPagingAdapter implements PagingAdapter<GetGroupEpicsQuery.Data, GetGroupEpicsQuery.Data, GetGroupEpicsQuery.Variables> {

	/**
	 * Holds the group's variables across pages; only the cursor and page size are rewritten.
	 */
	private final GetGroupEpicsQuery.Builder builder;

	public GetGroupEpicsPagingAdapter(GetGroupEpicsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupEpicsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupEpicsQuery.Data data) {
		return pageInfo(data).map(GetGroupEpicsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupEpicsQuery.Data data) {
		// Gives the end cursor only while more pages are reported, and null after that.
		return pageInfo(data).filter(GetGroupEpicsQuery.PageInfo::hasNextPage).map(GetGroupEpicsQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * The path runs through group, then epics, then pageInfo; a null at any step yields empty and
	 * so false.
	 */
	private static Optional<GetGroupEpicsQuery.PageInfo> pageInfo(@Nullable GetGroupEpicsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupEpicsQuery.Data::group)
			.map(GetGroupEpicsQuery.Group::epics)
			.map(GetGroupEpicsQuery.Epics::pageInfo);
	}
}
