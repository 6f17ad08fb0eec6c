/*
 * Pages through the issue ids of a group with the Community query. getAfterCursorQuery builds each
 * request from a builder that already holds the filters, and hasNextPage and getEndCursor read the
 * response's page info to go on or stop.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsCommunityQuery;

/**
 * Pages through the issue ids of a group (Community query) with a builder already holding the other variables.
 */
public class GetGroupIssueIdsPagingAdapterCommunity implements PagingAdapter<GetGroupIssueIdsCommunityQuery.Data, GetGroupIssueIdsCommunityQuery.Data, GetGroupIssueIdsCommunityQuery.Variables> {

	/**
	 * Carries the filters across pages; each page request changes only its cursor and page size.
	 */
	private final GetGroupIssueIdsCommunityQuery.Builder builder;

	public GetGroupIssueIdsPagingAdapterCommunity(GetGroupIssueIdsCommunityQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupIssueIdsCommunityQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// The cursor may be null and is passed on unchanged.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupIssueIdsCommunityQuery.Data data) {
		return pageInfo(data).map(GetGroupIssueIdsCommunityQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupIssueIdsCommunityQuery.Data data) {
		// When no next page is reported, this is null even if endCursor is set.
		return pageInfo(data).filter(GetGroupIssueIdsCommunityQuery.PageInfo::hasNextPage).map(GetGroupIssueIdsCommunityQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * A missing group, issues or pageInfo, or null data, gives empty.
	 */
	private static Optional<GetGroupIssueIdsCommunityQuery.PageInfo> pageInfo(@Nullable GetGroupIssueIdsCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIssueIdsCommunityQuery.Data::group)
			.map(GetGroupIssueIdsCommunityQuery.Group::issues)
			.map(GetGroupIssueIdsCommunityQuery.Issues::pageInfo);
	}
}
