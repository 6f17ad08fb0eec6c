/*
 * Pages through a group's milestones. Each request comes from a caller-prepared builder with the
 * current cursor and page size, and hasNextPage with getEndCursor read the returned page info to
 * continue or stop.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupMilestonesQuery;

/**
 * Pages through the milestones of a group with a builder already holding the other variables.
 */
public class GetGroupMilestonesPagingAdapter implements PagingAdapter<GetGroupMilestonesQuery.Data, GetGroupMilestonesQuery.Data, GetGroupMilestonesQuery.Variables> {

	/**
	 * Kept across pages, so only the cursor and page size differ between requests.
	 */
	private final GetGroupMilestonesQuery.Builder builder;

	public GetGroupMilestonesPagingAdapter(GetGroupMilestonesQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupMilestonesQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// A null cursor is handed to the builder unchanged.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupMilestonesQuery.Data data) {
		return pageInfo(data).map(GetGroupMilestonesQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupMilestonesQuery.Data data) {
		// Null on the last page even if the response carries an end cursor.
		return pageInfo(data).filter(GetGroupMilestonesQuery.PageInfo::hasNextPage).map(GetGroupMilestonesQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * A null at data, group, milestones or pageInfo makes this empty, ending the walk.
	 */
	private static Optional<GetGroupMilestonesQuery.PageInfo> pageInfo(@Nullable GetGroupMilestonesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupMilestonesQuery.Data::group)
			.map(GetGroupMilestonesQuery.Group::milestones)
			.map(GetGroupMilestonesQuery.Milestones::pageInfo);
	}
}
