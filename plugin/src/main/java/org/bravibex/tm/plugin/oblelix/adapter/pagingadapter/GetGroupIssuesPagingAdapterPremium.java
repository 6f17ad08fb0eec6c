/*
 * Pages through the issues of a group using the Premium query. A filled builder gets a fresh
 * cursor and page size for each request, and the response's page info says whether to fetch more.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesQuery;

/**
 * Pages through the issues of a group (Premium query) with a builder already holding the other variables.
 */
public class GetGroupIssuesPagingAdapterPremium implements PagingAdapter<GetGroupIssuesQuery.Data, GetGroupIssuesQuery.Data, GetGroupIssuesQuery.Variables> {

	/**
	 * One instance serves every page; only the cursor and page size are reset on each call.
	 */
	private final GetGroupIssuesQuery.Builder builder;

	public GetGroupIssuesPagingAdapterPremium(GetGroupIssuesQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupIssuesQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupIssuesQuery.Data data) {
		return pageInfo(data).map(GetGroupIssuesQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupIssuesQuery.Data data) {
		// After the last page this gives null, even if endCursor is present.
		return pageInfo(data).filter(GetGroupIssuesQuery.PageInfo::hasNextPage).map(GetGroupIssuesQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * Any missing step along data, group, issues or pageInfo leaves this empty.
	 */
	private static Optional<GetGroupIssuesQuery.PageInfo> pageInfo(@Nullable GetGroupIssuesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIssuesQuery.Data::group)
			.map(GetGroupIssuesQuery.Group::issues)
			.map(GetGroupIssuesQuery.Issues::pageInfo);
	}
}
