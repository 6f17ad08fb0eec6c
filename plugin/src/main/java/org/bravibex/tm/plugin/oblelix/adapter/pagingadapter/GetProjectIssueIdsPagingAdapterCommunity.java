/*
 * Pages through a project's issue ids with the Community query: each call builds the query after a
 * cursor, and the result's project, issues and pageInfo tell whether to go on and from where.
 * hasNextPage and getEndCursor share one null-tolerant lookup, so a page with no data stops
 * paging.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsCommunityQuery;

/**
 * Pages through the issue ids of a project (Community query) with a builder already holding the other variables.
 */
public class GetProjectIssueIdsPagingAdapterCommunity implements PagingAdapter<GetProjectIssueIdsCommunityQuery.Data, GetProjectIssueIdsCommunityQuery.Data, GetProjectIssueIdsCommunityQuery.Variables> {

	private final GetProjectIssueIdsCommunityQuery.Builder builder;

	public GetProjectIssueIdsPagingAdapterCommunity(GetProjectIssueIdsCommunityQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectIssueIdsCommunityQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectIssueIdsCommunityQuery.Data data) {
		// Missing data or page info counts as no next page rather than an error.
		return pageInfo(data).map(GetProjectIssueIdsCommunityQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectIssueIdsCommunityQuery.Data data) {
		// A true hasNextPage is required before the end cursor is returned, so the last page
		// yields null.
		return pageInfo(data).filter(GetProjectIssueIdsCommunityQuery.PageInfo::hasNextPage).map(GetProjectIssueIdsCommunityQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectIssueIdsCommunityQuery.PageInfo> pageInfo(@Nullable GetProjectIssueIdsCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIssueIdsCommunityQuery.Data::project)
			.map(GetProjectIssueIdsCommunityQuery.Project::issues)
			.map(GetProjectIssueIdsCommunityQuery.Issues::pageInfo);
	}
}
