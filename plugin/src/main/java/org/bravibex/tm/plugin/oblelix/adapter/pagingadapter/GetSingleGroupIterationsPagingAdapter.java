/*
 * Pages the iterations of a group, not a project: the lookup starts at data's group, then
 * iterations and pageInfo. Each page query is built on the one builder from the cursor of the
 * previous page, null for the first, and paging stops once hasNextPage is false.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetSingleGroupIterationsQuery;

/**
 * Pages through the iterations of a single group with a builder already holding the other variables.
 */
public class GetSingleGroupIterationsPagingAdapter implements PagingAdapter<GetSingleGroupIterationsQuery.Data, GetSingleGroupIterationsQuery.Data, GetSingleGroupIterationsQuery.Variables> {

	private final GetSingleGroupIterationsQuery.Builder builder;

	public GetSingleGroupIterationsPagingAdapter(GetSingleGroupIterationsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetSingleGroupIterationsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetSingleGroupIterationsQuery.Data data) {
		// A missing group, iterations or pageInfo, or null data, counts as no next page.
		return pageInfo(data).map(GetSingleGroupIterationsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetSingleGroupIterationsQuery.Data data) {
		// Only a page reporting another page gives a cursor; the last gives null.
		return pageInfo(data).filter(GetSingleGroupIterationsQuery.PageInfo::hasNextPage).map(GetSingleGroupIterationsQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetSingleGroupIterationsQuery.PageInfo> pageInfo(@Nullable GetSingleGroupIterationsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetSingleGroupIterationsQuery.Data::group)
			.map(GetSingleGroupIterationsQuery.Group::iterations)
			.map(GetSingleGroupIterationsQuery.Iterations::pageInfo);
	}
}
