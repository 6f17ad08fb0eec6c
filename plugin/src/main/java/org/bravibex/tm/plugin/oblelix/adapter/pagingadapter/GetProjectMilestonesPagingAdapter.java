/*
 * Builds each page query of a project's milestones from a cursor and page size and reads paging
 * state back through project, milestones and pageInfo. Both readers use the same lookup, so they
 * agree on where paging ends.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectMilestonesQuery;

/**
 * Pages through the milestones of a project with a builder already holding the other variables.
 */
public class GetProjectMilestonesPagingAdapter implements PagingAdapter<GetProjectMilestonesQuery.Data, GetProjectMilestonesQuery.Data, GetProjectMilestonesQuery.Variables> {

	private final GetProjectMilestonesQuery.Builder builder;

	public GetProjectMilestonesPagingAdapter(GetProjectMilestonesQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectMilestonesQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// The shared builder keeps its other variables for all pages; a null cursor asks for the
		// first.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectMilestonesQuery.Data data) {
		return pageInfo(data).map(GetProjectMilestonesQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectMilestonesQuery.Data data) {
		// Filtering on hasNextPage gives null on the last page even if an end cursor is present.
		return pageInfo(data).filter(GetProjectMilestonesQuery.PageInfo::hasNextPage).map(GetProjectMilestonesQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectMilestonesQuery.PageInfo> pageInfo(@Nullable GetProjectMilestonesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectMilestonesQuery.Data::project)
			.map(GetProjectMilestonesQuery.Project::milestones)
			.map(GetProjectMilestonesQuery.Milestones::pageInfo);
	}
}
