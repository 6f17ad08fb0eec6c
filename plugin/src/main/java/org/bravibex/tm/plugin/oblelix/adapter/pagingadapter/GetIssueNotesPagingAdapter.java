/*
 * Builds each notes page query from a cursor and page size and reads paging state back through
 * data, issue, notes and pageInfo. The end cursor of one page is what the next getAfterCursorQuery
 * call takes.
 */
package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetIssueNotesQuery;

/**
 * Pages through the notes of an issue with a builder already holding the other variables.
 */
public class GetIssueNotesPagingAdapter implements PagingAdapter<GetIssueNotesQuery.Data, GetIssueNotesQuery.Data, GetIssueNotesQuery.Variables> {

	private final GetIssueNotesQuery.Builder builder;

	public GetIssueNotesPagingAdapter(GetIssueNotesQuery.Builder builder) {
		this.builder = builder;
	}

	@Override
	public GetIssueNotesQuery getAfterCursorQuery(@Nullable String cursor, int pageSize) {
		return builder.afterCursor(cursor).pageSize(pageSize).build();
	}

	@Override
	public boolean hasNextPage(@Nullable GetIssueNotesQuery.Data data) {
		return pageInfo(data).map(GetIssueNotesQuery.PageInfo::hasNextPage).orElse(false);
	}

	@Override
	public @Nullable String getEndCursor(@Nullable GetIssueNotesQuery.Data data) {
		// Filtering on hasNextPage gives null on the last page even when that page still has an
		// end cursor, so whenever hasNextPage answers false this returns null too.
		return pageInfo(data).filter(GetIssueNotesQuery.PageInfo::hasNextPage).map(GetIssueNotesQuery.PageInfo::endCursor).orElse(null);
	}

	private static Optional<GetIssueNotesQuery.PageInfo> pageInfo(@Nullable GetIssueNotesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetIssueNotesQuery.Data::issue)
			.map(GetIssueNotesQuery.Issue::notes)
			.map(GetIssueNotesQuery.Notes::pageInfo);
	}
}
