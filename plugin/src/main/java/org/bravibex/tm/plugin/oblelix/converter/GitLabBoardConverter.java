/*
 * Turns GraphQL board query results for a project or a group into lists of id and name reference
 * DTOs. Each public method walks the nested response with Optional, so a null data object, or a
 * null at any level (project or group, boards, nodes), gives an empty list instead of an
 * exception. The private constructor throws, which blocks instantiation even through reflection.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupBoardsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectBoardsQuery;

public class GitLabBoardConverter {

	public static List<GitLabNamedReferenceDto> convertProjectBoards(@Nullable GetProjectBoardsQuery.Data data) {
		List<GetProjectBoardsQuery.Node> nodes = Optional.ofNullable(data)
			.map(GetProjectBoardsQuery.Data::project)
			.map(GetProjectBoardsQuery.Project::boards)
			.map(GetProjectBoardsQuery.Boards::nodes)
			.orElse(Collections.emptyList());

		// One DTO per node, in the order the nodes appear in the response.
		return nodes.stream()
			.map(GitLabBoardConverter::convertOne)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOne(GetProjectBoardsQuery.Node node) {
		return new GitLabNamedReferenceDto(node.id(), node.name());
	}

	public static List<GitLabNamedReferenceDto> convertGroupBoards(@Nullable GetGroupBoardsQuery.Data data) {
		List<GetGroupBoardsQuery.Node> nodes = Optional.ofNullable(data)
			.map(GetGroupBoardsQuery.Data::group)
			.map(GetGroupBoardsQuery.Group::boards)
			.map(GetGroupBoardsQuery.Boards::nodes)
			.orElse(Collections.emptyList());

		// Mirrors the project path; an overloaded convertOne picks the group node type.
		return nodes.stream()
			.map(GitLabBoardConverter::convertOne)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOne(GetGroupBoardsQuery.Node node) {
		return new GitLabNamedReferenceDto(node.id(), node.name());
	}

	private GitLabBoardConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

}
