/*
 * Builds each epics page query and reads paging state through project, then the project's group,
 * then epics and pageInfo. A project without a group yields an empty lookup, so hasNextPage is
 * false and getEndCursor null.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectEpicsQuery;

/**
 * Pages through the epics of a project's group with a builder already holding the other variables.
 */
public class GetProjectEpicsPagingAdapter implements PagingAdapter<GetProjectEpicsQuery.Data, GetProjectEpicsQuery.Data, GetProjectEpicsQuery.Variables> {

	private final GetProjectEpicsQuery.Builder builder;

	public GetProjectEpicsPagingAdapter(GetProjectEpicsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectEpicsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// A null cursor asks for the first page; pageSize caps the number of epics per page.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectEpicsQuery.Data data) {
		return pageInfo(data).map(GetProjectEpicsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectEpicsQuery.Data data) {
		// Only a page reporting hasNextPage gives a cursor; the last page gives null even if it
		// carries an end cursor.
		return pageInfo(data).filter(GetProjectEpicsQuery.PageInfo::hasNextPage).map(GetProjectEpicsQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectEpicsQuery.PageInfo> pageInfo(@Nullable GetProjectEpicsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectEpicsQuery.Data::project)
			.map(GetProjectEpicsQuery.Project::group)
			.map(GetProjectEpicsQuery.Group::epics)
			.map(GetProjectEpicsQuery.Epics::pageInfo);
	}
}
