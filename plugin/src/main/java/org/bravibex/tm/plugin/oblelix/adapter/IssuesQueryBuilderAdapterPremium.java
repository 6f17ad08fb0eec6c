/*
 * Adapts six generated GraphQL query builders to one setter interface, so filter code can be
 * written once and applied to any of them. The six are the project and group variants of the issue
 * list, issue count and issue id queries. Each nested adapter creates its own builder when it is
 * constructed and keeps it for its whole life. Every setter writes straight into that builder, and
 * getBuilder hands out that same instance. A caller sets filters in any order, then takes the
 * builder to set anything the interface lacks and build the query. The inherited setters and the
 * four declared here are forwarded the same way in every class.
 */
package org.bravibex.tm.plugin.oblelix.adapter;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IssuableState;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationWildcardId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

/**
 * Setter facade over the generated builders of the Premium issue queries: the Community filters plus the
 * Enterprise-Edition ones (iteration, epic, weight).
 *
 * @param <B> the generated builder this adapter fills
 */
public interface IssuesQueryBuilderAdapterPremium<B> extends IssuesQueryBuilderAdapterCommunity<B> {

	/**
	 * Only issues of one of these iterations (global ids). Not to be combined with iterationWildcardId.
	 */
	void iterationId(List<String> iterationGlobalIds);

	/**
	 * Only issues whose iteration matches the wildcard (none, any, current).
	 */
	void iterationWildcardId(IterationWildcardId wildcard);

	/**
	 * Only issues of this epic (numeric id, or "none"/"any").
	 */
	void epicId(String epicId);

	/**
	 * Only issues of this weight.
	 */
	void weight(String weight);

	/**
	 * Adapter for the project issue list query. The builder is final and made with the instance,
	 * so one adapter stands for one query. Reusing it for a second query carries over whatever the
	 * builder still holds from the first.
	 */
	final class ProjectBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetProjectIssuesQuery.Builder> {
		/**
		 * Created eagerly from the generated factory and handed out by getBuilder, so it is the
		 * single place where filter values build up.
		 */
		private final GetProjectIssuesQuery.Builder builder = GetProjectIssuesQuery.builder();

		/**
		 * Returns the live builder, not a copy. Setters called after this still change what the
		 * caller holds, and values the caller sets on it directly sit beside the adapter's.
		 */
		@Override
		public GetProjectIssuesQuery.Builder getBuilder() {
			return builder;
		}

		/**
		 * For this class the path names the project whose issues are queried. Like every setter
		 * here, it forwards its argument without checking it, so a null value or an empty list
		 * reaches the builder exactly as given.
		 */
		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			builder.types(types);
		}

		/**
		 * iterationId and iterationWildcardId are forwarded independently. Nothing here prevents
		 * both from being set, so keeping them apart, as the interface asks, is left to the
		 * caller.
		 */
		@Override
		public void iterationId(List<String> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}

	/**
	 * Same forwarding as the project list adapter, but it fills the project issue count query. The
	 * filter setters are identical, so a count taken with the same filter calls matches the list
	 * query's selection.
	 */
	final class ProjectIssueCountBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetProjectIssueCountQuery.Builder> {
		/**
		 * Owned by this adapter alone, so values set here do not leak into a list or id adapter
		 * built for the same project.
		 */
		private final GetProjectIssueCountQuery.Builder builder = GetProjectIssueCountQuery.builder();

		/**
		 * The caller builds the count query from this instance once the filters are in place.
		 */
		@Override
		public GetProjectIssueCountQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			builder.types(types);
		}

		/**
		 * The four Premium setters (iteration, iteration wildcard, epic, weight) pass straight
		 * through, as the inherited ones do.
		 */
		@Override
		public void iterationId(List<String> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}

	/**
	 * Fills the project issue id query with the same filter set. Its builder can also be handed to
	 * paging code that sets a cursor and page size on it.
	 */
	final class ProjectIssueIdsBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetProjectIssueIdsQuery.Builder> {
		private final GetProjectIssueIdsQuery.Builder builder = GetProjectIssueIdsQuery.builder();

		/**
		 * Returning the held builder lets paging code add the cursor and page size to a builder
		 * that already carries these filters.
		 */
		@Override
		public GetProjectIssueIdsQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			builder.types(types);
		}

		@Override
		public void iterationId(List<String> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}

	/**
	 * Group counterpart of the project list adapter. Only the generated builder type differs;
	 * every setter forwards in the same way.
	 */
	final class GroupBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetGroupIssuesQuery.Builder> {
		private final GetGroupIssuesQuery.Builder builder = GetGroupIssuesQuery.builder();

		@Override
		public GetGroupIssuesQuery.Builder getBuilder() {
			return builder;
		}

		/**
		 * Here fullPath names the group rather than a project; the value is passed on unchanged.
		 */
		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			builder.types(types);
		}

		@Override
		public void iterationId(List<String> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}

	/**
	 * Group issue count adapter, with the same filter setters as the group list adapter so the two
	 * select the same issues.
	 */
	final class GroupIssueCountBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetGroupIssueCountQuery.Builder> {
		private final GetGroupIssueCountQuery.Builder builder = GetGroupIssueCountQuery.builder();

		@Override
		public GetGroupIssueCountQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			builder.types(types);
		}

		@Override
		public void iterationId(List<String> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}

	/**
	 * Group issue id adapter. It mirrors the project id adapter, and its builder can likewise be
	 * passed on for paging.
	 */
	final class GroupIssueIdsBuilderAdapterPremium implements IssuesQueryBuilderAdapterPremium<GetGroupIssueIdsQuery.Builder> {
		private final GetGroupIssueIdsQuery.Builder builder = GetGroupIssueIdsQuery.builder();

		/**
		 * Hands back the one builder this adapter has filled since construction.
		 */
		@Override
		public GetGroupIssueIdsQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			builder.types(types);
		}

		@Override
		public void iterationId(List<String> iterationGlobalIds) {
			builder.iterationId(iterationGlobalIds);
		}

		@Override
		public void iterationWildcardId(IterationWildcardId wildcard) {
			builder.iterationWildcardId(wildcard);
		}

		@Override
		public void epicId(String epicId) {
			builder.epicId(epicId);
		}

		@Override
		public void weight(String weight) {
			builder.weight(weight);
		}
	}
}
