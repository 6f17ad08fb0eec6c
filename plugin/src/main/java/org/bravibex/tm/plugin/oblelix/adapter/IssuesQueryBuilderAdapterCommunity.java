/*
 * Hides six generated issue query builders behind one generic interface of the nine setters they
 * share: issues, issue count and issue ids, each for a project and a group. Code that turns a
 * search into query variables can be written once against this type. Each adapter owns one
 * builder, created in a field initializer, and each setter forwards its argument to the matching
 * builder method with no check or conversion. A caller picks the adapter for the query and
 * perimeter it needs and applies the filters it has. It can then take the concrete builder from
 * getBuilder, typed through B, to set anything else.
 */
package org.bravibex.tm.plugin.oblelix.adapter;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IssuableState;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

/**
 * One setter facade over the generated builders of the Community issue queries (issues, count, ids; project
 * or group), which share their filter variables, so that one filter builder can fill any of them. Each
 * setter sets the variable, so callers call it only for a value to send.
 *
 * @param <B> the generated builder this adapter fills
 */
public interface IssuesQueryBuilderAdapterCommunity<B> {

	/**
	 * @return the adapted builder, holding every value set so far
	 */
	B getBuilder();

	/**
	 * Full path of the project or group searched. The adapter class decides which of the two the
	 * query expects, so a group path given to a project adapter is not caught here.
	 */
	void fullPath(String fullPath);

	/**
	 * Only issues having all these labels (titles).
	 */
	void labelName(List<String> labelTitles);

	/**
	 * Only issues of one of these milestones (titles). Not to be combined with milestoneWildcardId.
	 */
	void milestoneTitle(List<String> milestoneTitles);

	/**
	 * Only issues whose milestone matches the wildcard (none, any, started, upcoming).
	 */
	void milestoneWildcardId(MilestoneWildcardId wildcard);

	/**
	 * Only issues in this state.
	 */
	void state(IssuableState state);

	/**
	 * Only issues created by this user.
	 */
	void authorUsername(String username);

	/**
	 * Only issues assigned to these users.
	 */
	void assigneeUsernames(List<String> usernames);

	/**
	 * Only issues whose title or description contains this text.
	 */
	void search(String text);

	/**
	 * Only issues of these types.
	 */
	void types(List<IssueType> types);

	/**
	 * Project issues query.
	 */
	final class ProjectBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetProjectIssuesCommunityQuery.Builder> {
		/**
		 * Final and created with the adapter, so all setters and getBuilder share this one builder
		 * and one adapter serves one query.
		 */
		private final GetProjectIssuesCommunityQuery.Builder builder = GetProjectIssuesCommunityQuery.builder();

		@Override
		public GetProjectIssuesCommunityQuery.Builder getBuilder() {
			return builder;
		}

		@Override
		public void fullPath(String fullPath) {
			builder.fullPath(fullPath);
		}

		@Override
		public void labelName(List<String> labelTitles) {
			// Forwarded as given; an empty list is passed on like any other value.
			builder.labelName(labelTitles);
		}

		@Override
		public void milestoneTitle(List<String> milestoneTitles) {
			// A list of titles here, unlike the single title of the board filters, so several
			// milestones can be asked for in one query.
			builder.milestoneTitle(milestoneTitles);
		}

		@Override
		public void milestoneWildcardId(MilestoneWildcardId wildcard) {
			// A separate variable from the titles; nothing here clears one when the other is set.
			builder.milestoneWildcardId(wildcard);
		}

		@Override
		public void state(IssuableState state) {
			// A single state value; the generated IssuableState enum fixes which states can be
			// given.
			builder.state(state);
		}

		@Override
		public void authorUsername(String username) {
			// One author only, whereas assignees take a list.
			builder.authorUsername(username);
		}

		@Override
		public void assigneeUsernames(List<String> usernames) {
			// Plural name here, unlike assigneeUsername in the board scope filters, so code shared
			// between the two families has to call each by its own name.
			builder.assigneeUsernames(usernames);
		}

		@Override
		public void search(String text) {
			// The text goes to the builder unchanged; there is no trimming here, so a blank string
			// is sent as given.
			builder.search(text);
		}

		@Override
		public void types(List<IssueType> types) {
			// A list of the generated IssueType enum, forwarded unchanged.
			builder.types(types);
		}
	}

	/**
	 * Project issue count query, filled by the same setters, so a count can be made with the very
	 * filters used for the issue list.
	 */
	final class ProjectIssueCountBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetProjectIssueCountCommunityQuery.Builder> {
		private final GetProjectIssueCountCommunityQuery.Builder builder = GetProjectIssueCountCommunityQuery.builder();

		@Override
		public GetProjectIssueCountCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Project issue ids query, filled by the same setters, so one filter routine can produce
	 * either full issues or only their ids.
	 */
	final class ProjectIssueIdsBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetProjectIssueIdsCommunityQuery.Builder> {
		private final GetProjectIssueIdsCommunityQuery.Builder builder = GetProjectIssueIdsCommunityQuery.builder();

		@Override
		public GetProjectIssueIdsCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Group issues query; the full path here names a group.
	 */
	final class GroupBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetGroupIssuesCommunityQuery.Builder> {
		private final GetGroupIssuesCommunityQuery.Builder builder = GetGroupIssuesCommunityQuery.builder();

		@Override
		public GetGroupIssuesCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Group issue count query, with the same nine setters as the group issues adapter.
	 */
	final class GroupIssueCountBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetGroupIssueCountCommunityQuery.Builder> {
		private final GetGroupIssueCountCommunityQuery.Builder builder = GetGroupIssueCountCommunityQuery.builder();

		@Override
		public GetGroupIssueCountCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Group issue ids query, with the same nine setters as the group issues adapter.
	 */
	final class GroupIssueIdsBuilderAdapterCommunity implements IssuesQueryBuilderAdapterCommunity<GetGroupIssueIdsCommunityQuery.Builder> {
		private final GetGroupIssueIdsCommunityQuery.Builder builder = GetGroupIssueIdsCommunityQuery.builder();

		@Override
		public GetGroupIssueIdsCommunityQuery.Builder getBuilder() {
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
	}
}
