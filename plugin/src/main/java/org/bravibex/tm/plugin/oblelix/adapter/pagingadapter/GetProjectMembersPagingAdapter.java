/*
 * Pages a project's members: the query for each page comes from one shared builder, and the
 * readers follow project, projectMembers and pageInfo of the returned data, treating any null
 * along the way as the end.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectMembersQuery;

/**
 * Pages through the members of a project with a builder already holding the other variables.
 */
public class GetProjectMembersPagingAdapter implements PagingAdapter<GetProjectMembersQuery.Data, GetProjectMembersQuery.Data, GetProjectMembersQuery.Variables> {

	private final GetProjectMembersQuery.Builder builder;

	public GetProjectMembersPagingAdapter(GetProjectMembersQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectMembersQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectMembersQuery.Data data) {
		return pageInfo(data).map(GetProjectMembersQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectMembersQuery.Data data) {
		// Example: a page whose pageInfo says hasNextPage false gives null; one saying true gives
		// its end cursor for the next getAfterCursorQuery.
		return pageInfo(data).filter(GetProjectMembersQuery.PageInfo::hasNextPage).map(GetProjectMembersQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectMembersQuery.PageInfo> pageInfo(@Nullable GetProjectMembersQuery.Data data) {
		// ofNullable lets null data through as an empty result instead of failing.
		return Optional.ofNullable(data)
			.map(GetProjectMembersQuery.Data::project)
			.map(GetProjectMembersQuery.Project::projectMembers)
			.map(GetProjectMembersQuery.ProjectMembers::pageInfo);
	}
}
