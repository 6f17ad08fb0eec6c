/*
 * Pages through a group's labels. Requests are built from a prepared builder with a cursor and
 * page size, and the page info returned says whether and where to continue.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupLabelsQuery;

/**
 * Pages through the labels of a group with a builder already holding the other variables.
 */
public class GetGroupLabelPagingAdapter implements PagingAdapter<GetGroupLabelsQuery.Data, GetGroupLabelsQuery.Data, GetGroupLabelsQuery.Variables> {

	/**
	 * Held for all pages; the caller's other variables stay in place as cursors change.
	 */
	private final GetGroupLabelsQuery.Builder builder;

	public GetGroupLabelPagingAdapter(GetGroupLabelsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupLabelsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupLabelsQuery.Data data) {
		return pageInfo(data).map(GetGroupLabelsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupLabelsQuery.Data data) {
		// Null once no next page is reported, whatever endCursor holds.
		return pageInfo(data).filter(GetGroupLabelsQuery.PageInfo::hasNextPage).map(GetGroupLabelsQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * The path runs through group, then labels, then pageInfo; a null at any point gives empty, so
	 * paging stops.
	 */
	private static Optional<GetGroupLabelsQuery.PageInfo> pageInfo(@Nullable GetGroupLabelsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupLabelsQuery.Data::group)
			.map(GetGroupLabelsQuery.Group::labels)
			.map(GetGroupLabelsQuery.Labels::pageInfo);
	}
}
