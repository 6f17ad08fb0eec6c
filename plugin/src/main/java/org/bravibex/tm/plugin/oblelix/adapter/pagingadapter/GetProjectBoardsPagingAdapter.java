/*
 * Produces the query for each page of a project's boards and reads whether another page follows
 * from project, boards and pageInfo in the result; a missing link anywhere counts as no further
 * page.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectBoardsQuery;

/**
 * Pages through the boards of a project with a builder already holding the other variables.
 */
public class GetProjectBoardsPagingAdapter implements PagingAdapter<GetProjectBoardsQuery.Data, GetProjectBoardsQuery.Data, GetProjectBoardsQuery.Variables> {

	private final GetProjectBoardsQuery.Builder builder;

	public GetProjectBoardsPagingAdapter(GetProjectBoardsQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetProjectBoardsQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		// Every page reuses the one builder, so the variables it held at construction stay and
		// only cursor and page size are set here.
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetProjectBoardsQuery.Data data) {
		return pageInfo(data).map(GetProjectBoardsQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetProjectBoardsQuery.Data data) {
		return pageInfo(data).filter(GetProjectBoardsQuery.PageInfo::hasNextPage).map(GetProjectBoardsQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetProjectBoardsQuery.PageInfo> pageInfo(@Nullable GetProjectBoardsQuery.Data data) {
		// ofNullable covers null data, and each map step stops at the first null link, giving an
		// empty Optional.
		return Optional.ofNullable(data)
			.map(GetProjectBoardsQuery.Data::project)
			.map(GetProjectBoardsQuery.Project::boards)
			.map(GetProjectBoardsQuery.Boards::pageInfo);
	}
}
