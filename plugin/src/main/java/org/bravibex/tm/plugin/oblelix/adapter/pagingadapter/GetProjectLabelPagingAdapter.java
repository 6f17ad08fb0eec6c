/*
 * Builds each page query of a project's labels and reads paging state through project, labels and
 * pageInfo of the result.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectLabelsQuery;

/**
 * Pages through the labels of a project with a builder already holding the other variables.
 */
public class GetProjectLabelPagingAdapter implements PagingAdapter<GetProjectLabelsQuery.Data, GetProjectLabelsQuery.Data, GetProjectLabelsQuery.Variables> {

	private final GetProjectLabelsQuery.Builder builder;

	public GetProjectLabelPagingAdapter(GetProjectLabelsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectLabelsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// Reusing the builder keeps the variables it was made with for every page; only the
		// cursor, null for the first page, and the page size vary.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectLabelsQuery.Data data) {
		return pageInfo(data).map(GetProjectLabelsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectLabelsQuery.Data data) {
		// The hasNextPage filter makes the last page return null, so a returned cursor always
		// means another page to fetch.
		return pageInfo(data).filter(GetProjectLabelsQuery.PageInfo::hasNextPage).map(GetProjectLabelsQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectLabelsQuery.PageInfo> pageInfo(@Nullable GetProjectLabelsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectLabelsQuery.Data::project)
			.map(GetProjectLabelsQuery.Project::labels)
			.map(GetProjectLabelsQuery.Labels::pageInfo);
	}
}
