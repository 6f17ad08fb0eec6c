/*
 * Combines the Community board setters (full path and board id) with the board scope filter
 * setters in one interface. It is implemented for seven generated Premium builders: issues, count
 * and ids for project boards and for group boards, plus issue notes for group boards only. Every
 * method forwards its argument straight to the builder held in a final field, so the adapters add
 * no logic. What they add is one type through which code that applies a board's scope as filters
 * can fill any of these queries. The interface declares nothing of its own; getBuilder is
 * inherited from both parents with the same return type B, so it is one method.
 */
package org.bravibex.tm.plugin.oblelix.adapter;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueNotesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

/**
 * Setter facade over the generated builders of the Premium filtered board queries (issues, notes, count, ids;
 * project or group board): full path and board id, plus the board scope filters.
 *
 * @param <B> the generated builder this adapter fills
 */
public interface FilteredBoardIssuesQueryBuilderAdapterPremium<B> extends FilteredBoardIssuesQueryBuilderAdapterCommunity<B>, BoardScopeFiltersAdapter<B> {

	/**
	 * Project board issues query, Premium variant: the same path and board id as the Community
	 * adapter, plus the scope filters.
	 */
	final class ProjectBuilderAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetProjectFilteredBoardIssuesQuery.Builder> {
		/**
		 * One builder per adapter, created with it. Every setter below writes into it, and
		 * getBuilder hands back this same object.
		 */
		private final GetProjectFilteredBoardIssuesQuery.Builder builder = GetProjectFilteredBoardIssuesQuery.builder();

		@Override
		public GetProjectFilteredBoardIssuesQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			// Board global id, as for the Community adapters; the filters below then narrow the
			// issues of that board.
			builder.boardId(boardGlobalId);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			// The list is passed through as given. Its type matches BoardAdapter.getLabels, so a
			// scope's label titles fit here directly.
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(String milestoneTitle) {
			// A single title here, whereas the Community issue queries take a list;
			// BoardAdapter.milestoneTitle supplies a String of this form.
			builder.milestoneTitle(milestoneTitle);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			// The wildcard and the title are separate variables, and this adapter does nothing to
			// keep only one of them set.
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void iterationId(List<Object> iterationGlobalIds) {
			// List<Object> mirrors the generated setter's parameter type. A single iteration id,
			// such as one from BoardAdapter.iterationId, goes in as a one-element list.
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void assigneeUsername(List<String> usernames) {
			// Takes a list, while BoardAdapter.assigneeUsername gives one name, so a scope with
			// one assignee becomes a one-element list.
			builder.assigneeUsername(usernames);
		}

		@Override
		public void weight(String weight) {
			// A String, while BoardAdapter.weight is an Integer, so a scope weight of 3 has to be
			// passed as "3".
			builder.weight(weight);
		}
	}

	/**
	 * The same nine forwarding methods, for the project board issue count query.
	 */
	final class ProjectBoardIssueCountQueryBuilderAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetProjectFilteredBoardIssueCountQuery.Builder> {
		private final GetProjectFilteredBoardIssueCountQuery.Builder builder = GetProjectFilteredBoardIssueCountQuery.builder();

		@Override
		public GetProjectFilteredBoardIssueCountQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			builder.boardId(boardGlobalId);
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

	/**
	 * The same nine forwarding methods, for the project board issue ids query.
	 */
	final class ProjectBoardIssueIdsQueryBuilderAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetProjectFilteredBoardIssueIdsQuery.Builder> {
		private final GetProjectFilteredBoardIssueIdsQuery.Builder builder = GetProjectFilteredBoardIssueIdsQuery.builder();

		@Override
		public GetProjectFilteredBoardIssueIdsQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			builder.boardId(boardGlobalId);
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

	/**
	 * Group board issues query, Premium variant, with the scope filters.
	 */
	final class GroupBuilderAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetGroupFilteredBoardIssuesQuery.Builder> {
		private final GetGroupFilteredBoardIssuesQuery.Builder builder = GetGroupFilteredBoardIssuesQuery.builder();

		@Override
		public GetGroupFilteredBoardIssuesQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			// For group boards this path names the group, not a project.
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			builder.boardId(boardGlobalId);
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

	/**
	 * The same nine forwarding methods, for the group board issue count query.
	 */
	final class GroupBoardIssueCountQueryBuilderAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetGroupFilteredBoardIssueCountQuery.Builder> {
		private final GetGroupFilteredBoardIssueCountQuery.Builder builder = GetGroupFilteredBoardIssueCountQuery.builder();

		@Override
		public GetGroupFilteredBoardIssueCountQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			builder.boardId(boardGlobalId);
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

	/**
	 * The same nine forwarding methods, for the group board issue ids query.
	 */
	final class GroupBoardIssueIdsQueryBuilderAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetGroupFilteredBoardIssueIdsQuery.Builder> {
		private final GetGroupFilteredBoardIssueIdsQuery.Builder builder = GetGroupFilteredBoardIssueIdsQuery.builder();

		@Override
		public GetGroupFilteredBoardIssueIdsQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			builder.boardId(boardGlobalId);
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

	/**
	 * Notes query for group boards only. This interface has no project notes adapter, and the
	 * Community board interface has no notes adapter at all.
	 */
	final class GroupBuilderNotesAdapterPremium implements FilteredBoardIssuesQueryBuilderAdapterPremium<GetGroupFilteredBoardIssueNotesQuery.Builder> {
		private final GetGroupFilteredBoardIssueNotesQuery.Builder builder = GetGroupFilteredBoardIssueNotesQuery.builder();

		@Override
		public GetGroupFilteredBoardIssueNotesQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void boardId(String boardGlobalId) {
			builder.boardId(boardGlobalId);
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
			// Same list form for the iteration filter as in the other adapters, so one
			// scope-to-filter routine can fill the notes query too.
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
