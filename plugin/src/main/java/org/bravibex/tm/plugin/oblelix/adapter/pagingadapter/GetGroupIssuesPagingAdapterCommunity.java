/*
 * Pages through the issues of a group with the Community query. Each request is built from a
 * caller-prepared builder with the given cursor and page size, and the page-info readers decide
 * whether to go on.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesCommunityQuery;

/**
 * Pages through the issues of a group (Community query) with a builder already holding the other variables.
 */
public class GetGroupIssuesPagingAdapterCommunity implements PagingAdapter<GetGroupIssuesCommunityQuery.Data, GetGroupIssuesCommunityQuery.Data, GetGroupIssuesCommunityQuery.Variables> {

	/**
	 * Shared by all page requests; the filters set on it stay as they are between pages.
	 */
	private final GetGroupIssuesCommunityQuery.Builder builder;

	public GetGroupIssuesPagingAdapterCommunity(GetGroupIssuesCommunityQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupIssuesCommunityQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupIssuesCommunityQuery.Data data) {
		return pageInfo(data).map(GetGroupIssuesCommunityQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupIssuesCommunityQuery.Data data) {
		// Null unless hasNextPage is true, so the last page never hands back a cursor.
		return pageInfo(data).filter(GetGroupIssuesCommunityQuery.PageInfo::hasNextPage).map(GetGroupIssuesCommunityQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * A null data, group, issues or pageInfo yields empty, which hasNextPage treats as false.
	 */
	private static Optional<GetGroupIssuesCommunityQuery.PageInfo> pageInfo(@Nullable GetGroupIssuesCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIssuesCommunityQuery.Data::group)
			.map(GetGroupIssuesCommunityQuery.Group::issues)
			.map(GetGroupIssuesCommunityQuery.Issues::pageInfo);
	}
}
