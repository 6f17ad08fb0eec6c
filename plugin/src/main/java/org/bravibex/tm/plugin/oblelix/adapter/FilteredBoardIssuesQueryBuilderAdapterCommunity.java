/*
 * Wraps six generated query builders behind one generic interface: issues, issue count and issue
 * ids, each for a project board and a group board. The interface exposes only the two variables
 * they share, the full path and the board global id. Each adapter creates its builder in a field
 * initializer and forwards every setter unchanged to it. A caller can therefore fill the common
 * variables without knowing which query it builds, then take the concrete builder back from
 * getBuilder to set the rest. The type parameter B keeps that concrete builder type at compile
 * time, so no cast is needed.
 */
package org.bravibex.tm.plugin.oblelix.adapter;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueIdsCommunityQuery;

/**
 * Setter facade over the generated builders of the Community filtered board queries (issues, count, ids;
 * project or group board), which all take the perimeter's full path and the board id.
 *
 * @param <B> the generated builder this adapter fills
 */
public interface FilteredBoardIssuesQueryBuilderAdapterCommunity<B> {

	/**
	 * @return the adapted builder, holding every value set so far
	 */
	B getBuilder();

	/**
	 * Full path of the project or the group that owns the board. Whether it names a project or a
	 * group is fixed by the adapter class chosen, since each builder targets one kind of query.
	 */
	void fullPath(String fullPath);

	/**
	 * Takes the board's global id as a string and passes it on as given; no conversion or check
	 * happens here.
	 */
	void boardId(String boardGlobalId);

	final class ProjectBuilderAdapterCommunity implements FilteredBoardIssuesQueryBuilderAdapterCommunity<GetProjectFilteredBoardIssuesCommunityQuery.Builder> {
		/**
		 * Created once with the adapter and final, so every setter and getBuilder act on this same
		 * builder. An adapter therefore serves one query, and any values set on it stay for
		 * whatever is built from it.
		 */
		private final GetProjectFilteredBoardIssuesCommunityQuery.Builder builder = GetProjectFilteredBoardIssuesCommunityQuery.builder();

		@Override
		public GetProjectFilteredBoardIssuesCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Same two setters, for the project board issue count query.
	 */
	final class ProjectBoardIssueCountQueryBuilderAdapterCommunity implements FilteredBoardIssuesQueryBuilderAdapterCommunity<GetProjectFilteredBoardIssueCountCommunityQuery.Builder> {
		private final GetProjectFilteredBoardIssueCountCommunityQuery.Builder builder = GetProjectFilteredBoardIssueCountCommunityQuery.builder();

		@Override
		public GetProjectFilteredBoardIssueCountCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Same two setters, for the project board issue ids query.
	 */
	final class ProjectBoardIssueIdsQueryBuilderAdapterCommunity implements FilteredBoardIssuesQueryBuilderAdapterCommunity<GetProjectFilteredBoardIssueIdsCommunityQuery.Builder> {
		private final GetProjectFilteredBoardIssueIdsCommunityQuery.Builder builder = GetProjectFilteredBoardIssueIdsCommunityQuery.builder();

		@Override
		public GetProjectFilteredBoardIssueIdsCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Group board issues query; the full path here names the group.
	 */
	final class GroupBuilderAdapterCommunity implements FilteredBoardIssuesQueryBuilderAdapterCommunity<GetGroupFilteredBoardIssuesCommunityQuery.Builder> {
		private final GetGroupFilteredBoardIssuesCommunityQuery.Builder builder = GetGroupFilteredBoardIssuesCommunityQuery.builder();

		@Override
		public GetGroupFilteredBoardIssuesCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Same two setters, for the group board issue count query.
	 */
	final class GroupBoardIssueCountQueryBuilderAdapterCommunity implements FilteredBoardIssuesQueryBuilderAdapterCommunity<GetGroupFilteredBoardIssueCountCommunityQuery.Builder> {
		private final GetGroupFilteredBoardIssueCountCommunityQuery.Builder builder = GetGroupFilteredBoardIssueCountCommunityQuery.builder();

		@Override
		public GetGroupFilteredBoardIssueCountCommunityQuery.Builder getBuilder() {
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
	}

	/**
	 * Same two setters, for the group board issue ids query.
	 */
	final class GroupBoardIssueIdsQueryBuilderAdapterCommunity implements FilteredBoardIssuesQueryBuilderAdapterCommunity<GetGroupFilteredBoardIssueIdsCommunityQuery.Builder> {
		private final GetGroupFilteredBoardIssueIdsCommunityQuery.Builder builder = GetGroupFilteredBoardIssueIdsCommunityQuery.builder();

		@Override
		public GetGroupFilteredBoardIssueIdsCommunityQuery.Builder getBuilder() {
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
	}
}
