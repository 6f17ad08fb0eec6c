/*
 * Builds a GitLabBoardScope holding milestone, iteration, labels, assignee and weight from a
 * project or group board GraphQL response. Each public method wraps the generated board type in
 * the matching BoardAdapter, so a single convertGitLabBoardFilters path serves both sources.
 * Unlike the board list converter, a null data, project or group, or board throws an
 * InvalidGitLabResponseException built through GitLabConverters.exception instead of falling back
 * to a default.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.adapter.BoardAdapter;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.domain.GitLabBoardScope;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectBoardScopeQuery;

public class GitLabBoardScopeConverter {

	public static GitLabBoardScope convertProjectBoardScope(@Nullable GetProjectBoardScopeQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectBoardScopeQuery.Data::project)
			.map(GetProjectBoardScopeQuery.Project::board)
			.map(board -> {
				BoardAdapter boardAdapter = new BoardAdapter.ProjectBoard(board);
				return convertGitLabBoardFilters(boardAdapter);
			})
			.orElseThrow(() -> GitLabConverters.exception("Received malformed project board filters"));
	}

	public static GitLabBoardScope convertGroupBoardScope(@Nullable GetGroupBoardScopeQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupBoardScopeQuery.Data::group)
			.map(GetGroupBoardScopeQuery.Group::board)
			.map(board -> {
				BoardAdapter boardAdapter = new BoardAdapter.GroupBoard(board);
				return convertGitLabBoardFilters(boardAdapter);
			})
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group board filters"));
	}

	/**
	 * The adapter here is never null, so each extract helper always returns a DTO whose fields
	 * hold whatever the adapter accessors return; labels and weight are read straight from the
	 * adapter.
	 */
	private static GitLabBoardScope convertGitLabBoardFilters(BoardAdapter boardAdapter) {

		GitLabNamedReferenceDto milestone = extractMilestone(boardAdapter);

		GitLabNamedReferenceDto iteration = extractIteration(boardAdapter);

		GitLabNamedReferenceDto assignee = extractAssignee(boardAdapter);

		return new GitLabBoardScope(
			milestone,
			iteration,
			boardAdapter.getLabels(),
			assignee,
			boardAdapter.weight()
		);
	}

	private static GitLabNamedReferenceDto extractMilestone(BoardAdapter board) {
		return GitLabConverters.extractNamedReference(board, BoardAdapter::milestoneId, BoardAdapter::milestoneTitle);
	}

	private static GitLabNamedReferenceDto extractIteration(BoardAdapter board) {
		return GitLabConverters.extractNamedReference(board, BoardAdapter::iterationId, BoardAdapter::iterationTitle);
	}

	private static GitLabNamedReferenceDto extractAssignee(BoardAdapter board) {
		// For the assignee, the username fills the DTO's id slot and the display name fills its
		// title slot.
		return GitLabConverters.extractNamedReference(board, BoardAdapter::assigneeUsername, BoardAdapter::assigneeName);
	}

	private GitLabBoardScopeConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
