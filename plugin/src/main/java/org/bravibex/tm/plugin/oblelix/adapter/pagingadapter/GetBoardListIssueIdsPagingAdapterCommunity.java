/*
 * Lets a generic pager walk the issue ids of one board list. getAfterCursorQuery builds each
 * request from a prepared builder, while hasNextPage and getEndCursor read the returned page info
 * to decide whether, and from where, to continue.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssueIdsCommunityQuery;

/**
 * Pages through the issue ids of one board list (Community query) with a builder already holding the other variables.
 */
public class GetBoardListIssueIdsPagingAdapterCommunity implements PagingAdapter<GetBoardListIssueIdsCommunityQuery.Data, GetBoardListIssueIdsCommunityQuery.Data, GetBoardListIssueIdsCommunityQuery.Variables> {

	/**
	 * Reused for every page: only the cursor and page size are rewritten, and the other variables
	 * stay as the caller set them.
	 */
	private final GetBoardListIssueIdsCommunityQuery.Builder builder;

	public GetBoardListIssueIdsPagingAdapterCommunity(GetBoardListIssueIdsCommunityQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetBoardListIssueIdsCommunityQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetBoardListIssueIdsCommunityQuery.Data data) {
		return pageInfo(data).map(GetBoardListIssueIdsCommunityQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetBoardListIssueIdsCommunityQuery.Data data) {
		// The cursor is passed on only while another page is reported. On the last page it returns
		// null even if the response still carries an end cursor.
		return pageInfo(data).filter(GetBoardListIssueIdsCommunityQuery.PageInfo::hasNextPage).map(GetBoardListIssueIdsCommunityQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * Optional.map turns a null at any step (data, boardList, issues or pageInfo) into empty,
	 * which the callers read as "no next page".
	 */
	private static Optional<GetBoardListIssueIdsCommunityQuery.PageInfo> pageInfo(@Nullable GetBoardListIssueIdsCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssueIdsCommunityQuery.Data::boardList)
			.map(GetBoardListIssueIdsCommunityQuery.BoardList::issues)
			.map(GetBoardListIssueIdsCommunityQuery.Issues::pageInfo);
	}
}
