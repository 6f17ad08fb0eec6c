/*
 * Pages through a group's members. getAfterCursorQuery puts a cursor and page size onto a prepared
 * builder, and the page info in each response decides whether to request another page.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupMembersQuery;

/**
 * Pages through the members of a group with a builder already holding the other variables.
 */
public class GetGroupMembersPagingAdapter implements PagingAdapter<GetGroupMembersQuery.Data, GetGroupMembersQuery.Data, GetGroupMembersQuery.Variables> {

	/**
	 * Reused for every page; the caller's other variables are left as they are.
	 */
	private final GetGroupMembersQuery.Builder builder;

	public GetGroupMembersPagingAdapter(GetGroupMembersQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetGroupMembersQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetGroupMembersQuery.Data data) {
		return pageInfo(data).map(GetGroupMembersQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetGroupMembersQuery.Data data) {
		// Returns the end cursor only while hasNextPage is true, and null on the final page.
		return pageInfo(data).filter(GetGroupMembersQuery.PageInfo::hasNextPage).map(GetGroupMembersQuery.PageInfo::endCursor).orElse(null);
	}

	/**
	 * Reads groupMembers rather than a field named members; a null data, group, groupMembers or
	 * pageInfo gives empty.
	 */
	private static Optional<GetGroupMembersQuery.PageInfo> pageInfo(@Nullable GetGroupMembersQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupMembersQuery.Data::group)
			.map(GetGroupMembersQuery.Group::groupMembers)
			.map(GetGroupMembersQuery.GroupMembers::pageInfo);
	}
}
