/*
 * Builds each page query of a project's issue ids from a cursor and page size and reads paging
 * state through project, issues and pageInfo of the result.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsQuery;

/**
 * Pages through the issue ids of a project (Premium query) with a builder already holding the other variables.
 */
public class GetProjectIssueIdsPagingAdapterPremium implements PagingAdapter<GetProjectIssueIdsQuery.Data, GetProjectIssueIdsQuery.Data, GetProjectIssueIdsQuery.Variables> {

	private final GetProjectIssueIdsQuery.Builder builder;

	public GetProjectIssueIdsPagingAdapterPremium(GetProjectIssueIdsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectIssueIdsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// The builder is shared by all pages, so whatever it held from construction goes into
		// every query; only cursor and page size are set per call.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectIssueIdsQuery.Data data) {
		return pageInfo(data).map(GetProjectIssueIdsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectIssueIdsQuery.Data data) {
		return pageInfo(data).filter(GetProjectIssueIdsQuery.PageInfo::hasNextPage).map(GetProjectIssueIdsQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * Returns empty for null data or any null step, which both readers treat as the end of paging.
	 */
	private static Optional<GetProjectIssueIdsQuery.PageInfo> pageInfo(@Nullable GetProjectIssueIdsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIssueIdsQuery.Data::project)
			.map(GetProjectIssueIdsQuery.Project::issues)
			.map(GetProjectIssueIdsQuery.Issues::pageInfo);
	}
}
