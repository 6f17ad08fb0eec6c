/*
 * Drives cursor paging over a project's issues with the Community query: getAfterCursorQuery
 * builds the page query, and the two readers look at project, issues and pageInfo of what came
 * back. The cursor getEndCursor returns is the one the next query takes; null means stop.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesCommunityQuery;

/**
 * Pages through the issues of a project (Community query) with a builder already holding the other variables.
 */
public class GetProjectIssuesPagingAdapterCommunity implements PagingAdapter<GetProjectIssuesCommunityQuery.Data, GetProjectIssuesCommunityQuery.Data, GetProjectIssuesCommunityQuery.Variables> {

	private final GetProjectIssuesCommunityQuery.Builder builder;

	public GetProjectIssuesPagingAdapterCommunity(GetProjectIssuesCommunityQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectIssuesCommunityQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectIssuesCommunityQuery.Data data) {
		return pageInfo(data).map(GetProjectIssuesCommunityQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectIssuesCommunityQuery.Data data) {
		// Example: pageInfo with hasNextPage false and some end cursor gives null; with
		// hasNextPage true it gives that end cursor.
		return pageInfo(data).filter(GetProjectIssuesCommunityQuery.PageInfo::hasNextPage).map(GetProjectIssuesCommunityQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectIssuesCommunityQuery.PageInfo> pageInfo(@Nullable GetProjectIssuesCommunityQuery.Data data) {
		// Null data, a null project or null issues all end in an empty Optional.
		return Optional.ofNullable(data)
			.map(GetProjectIssuesCommunityQuery.Data::project)
			.map(GetProjectIssuesCommunityQuery.Project::issues)
			.map(GetProjectIssuesCommunityQuery.Issues::pageInfo);
	}
}
