/*
 * Pages through the issue ids of a group with the Premium query. The builder arrives with its
 * filters set, each request adds a cursor and page size, and the page info read back ends the
 * walk.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsQuery;

/**
 * Pages through the issue ids of a group (Premium query) with a builder already holding the other variables.
 */
public class GetGroupIssueIdsPagingAdapterPremium implements PagingAdapter<GetGroupIssueIdsQuery.Data, GetGroupIssueIdsQuery.Data, GetGroupIssueIdsQuery.Variables> {

	/**
	 * Reused for every page, so the filters set by the caller stay fixed while the cursor changes.
	 */
	private final GetGroupIssueIdsQuery.Builder builder;

	public GetGroupIssueIdsPagingAdapterPremium(GetGroupIssueIdsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupIssueIdsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupIssueIdsQuery.Data data) {
		return pageInfo(data).map(GetGroupIssueIdsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupIssueIdsQuery.Data data) {
		// Returns null on the last page, so the cursor never points past the end.
		return pageInfo(data).filter(GetGroupIssueIdsQuery.PageInfo::hasNextPage).map(GetGroupIssueIdsQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * Any null along data, group, issues or pageInfo makes this empty.
	 */
	private static Optional<GetGroupIssueIdsQuery.PageInfo> pageInfo(@Nullable GetGroupIssueIdsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIssueIdsQuery.Data::group)
			.map(GetGroupIssueIdsQuery.Group::issues)
			.map(GetGroupIssueIdsQuery.Issues::pageInfo);
	}
}
