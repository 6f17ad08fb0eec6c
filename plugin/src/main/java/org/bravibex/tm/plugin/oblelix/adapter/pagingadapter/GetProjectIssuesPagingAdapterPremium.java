/*
 * Builds each page query of a project's issues from a cursor and page size and reads paging state
 * from project, issues and pageInfo of the returned data.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesQuery;

/**
 * Pages through the issues of a project (Premium query) with a builder already holding the other variables.
 */
public class GetProjectIssuesPagingAdapterPremium implements PagingAdapter<GetProjectIssuesQuery.Data, GetProjectIssuesQuery.Data, GetProjectIssuesQuery.Variables> {

	private final GetProjectIssuesQuery.Builder builder;

	public GetProjectIssuesPagingAdapterPremium(GetProjectIssuesQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectIssuesQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// A null cursor asks for the first page; the same builder serves every page.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectIssuesQuery.Data data) {
		// False when data is null or any step to pageInfo is missing, so paging stops there.
		return pageInfo(data).map(GetProjectIssuesQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectIssuesQuery.Data data) {
		// Null on the last page even when it still carries an end cursor.
		return pageInfo(data).filter(GetProjectIssuesQuery.PageInfo::hasNextPage).map(GetProjectIssuesQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectIssuesQuery.PageInfo> pageInfo(@Nullable GetProjectIssuesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIssuesQuery.Data::project)
			.map(GetProjectIssuesQuery.Project::issues)
			.map(GetProjectIssuesQuery.Issues::pageInfo);
	}
}
