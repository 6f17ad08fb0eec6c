package org.bravibex.tm.plugin.oblelix.adapter;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

/**
 * Setter facade for the filters that a Premium board scope puts on the issues of a board's lists, shared by
 * the filtered board queries and the queries of one board list's next pages. Each setter sets the variable,
 * so callers call it only for a value to send.
 *
 * @param <B> the generated builder this adapter fills
 */
public interface BoardScopeFiltersAdapter<B> {

	/**
	 * @return the adapted builder, holding every value set so far
	 */
	B getBuilder();

	/**
	 * Only issues having all these labels (titles).
	 */
	void labelName(List<String> labelTitles);

	/**
	 * Only issues of this milestone (title). Not to be combined with milestoneWildcardId.
	 */
	void milestoneTitle(String milestoneTitle);

	/**
	 * Only issues whose milestone matches the wildcard (none, any, started, upcoming).
	 */
	void milestoneWildcardId(MilestoneWildcardId wildcard);

	/**
	 * Only issues of one of these iterations (global ids). Not to be combined with iterationWildcardId.
	 */
	void iterationId(List<Object> iterationGlobalIds);

	/**
	 * Only issues whose iteration matches the wildcard (none, any, current).
	 */
	void iterationWildcardId(IterationWildcardId wildcard);

	/**
	 * Only issues assigned to these users.
	 */
	void assigneeUsername(List<String> usernames);

	/**
	 * Only issues of this weight.
	 */
	void weight(String weight);

	/**
	 * Next pages of one board list's issues (Premium); the list id and paging variables are set on the builder.
	 */
	final class BoardListIssuesAdapter implements BoardScopeFiltersAdapter<GetBoardListIssuesQuery.Builder> {
		/**
		 * The builder is created with the adapter, so each adapter fills exactly one query. Values
		 * set stay on the builder for every later build.
		 */
		private final GetBoardListIssuesQuery.Builder builder = GetBoardListIssuesQuery.builder();

		@Override
		public GetBoardListIssuesQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(String milestoneTitle) {
			// A single title here, where the Community issue queries take a list.
			builder.milestoneTitle(milestoneTitle);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void iterationId(List<Object> iterationGlobalIds) {
			// Typed List<Object> to match the generated builder's parameter. The elements are
			// iteration global ids.
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void assigneeUsername(List<String> usernames) {
			// Singular name assigneeUsername, unlike assigneeUsernames on the Community issue
			// queries.
			builder.assigneeUsername(usernames);
		}

		@Override
		public void weight(String weight) {
			// A String, while BoardAdapter.weight() is an Integer, so a board's weight must be
			// converted before it is set here.
			builder.weight(weight);
		}
	}

	/**
	 * Next pages of one board list's issue ids (Premium); the list id and paging variables are set on the builder.
	 */
	final class BoardListIssueIdsAdapter implements BoardScopeFiltersAdapter<GetBoardListIssueIdsQuery.Builder> {
		/**
		 * Same setters as BoardListIssuesAdapter. Keep the two in step, so that for one set of
		 * calls the id pages select the same issues as the issue pages.
		 */
		private final GetBoardListIssueIdsQuery.Builder builder = GetBoardListIssueIdsQuery.builder();

		@Override
		public GetBoardListIssueIdsQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(String milestoneTitle) {
			builder.milestoneTitle(milestoneTitle);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void iterationId(List<Object> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void assigneeUsername(List<String> usernames) {
			builder.assigneeUsername(usernames);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}
}
