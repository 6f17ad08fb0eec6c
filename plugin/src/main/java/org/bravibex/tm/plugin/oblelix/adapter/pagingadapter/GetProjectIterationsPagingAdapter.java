/*
 * Pages a project's iterations: each query is built from a cursor and page size on the one
 * builder, and paging state is read through project, iterations and pageInfo. The end cursor of
 * one page feeds the next query until hasNextPage turns false.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIterationsQuery;

/**
 * Pages through the iterations of a project with a builder already holding the other variables.
 */
public class GetProjectIterationsPagingAdapter implements PagingAdapter<GetProjectIterationsQuery.Data, GetProjectIterationsQuery.Data, GetProjectIterationsQuery.Variables> {

	private final GetProjectIterationsQuery.Builder builder;

	public GetProjectIterationsPagingAdapter(GetProjectIterationsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectIterationsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectIterationsQuery.Data data) {
		// Null data or a missing link in the lookup counts as no next page.
		return pageInfo(data).map(GetProjectIterationsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectIterationsQuery.Data data) {
		// Gated on hasNextPage, so the last page gives null whatever end cursor it carries.
		return pageInfo(data).filter(GetProjectIterationsQuery.PageInfo::hasNextPage).map(GetProjectIterationsQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectIterationsQuery.PageInfo> pageInfo(@Nullable GetProjectIterationsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIterationsQuery.Data::project)
			.map(GetProjectIterationsQuery.Project::iterations)
			.map(GetProjectIterationsQuery.Iterations::pageInfo);
	}
}
