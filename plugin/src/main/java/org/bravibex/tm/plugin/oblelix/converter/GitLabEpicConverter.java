/*
 * Converts epic query responses into lists of id and title reference DTOs. For a project, epics
 * are reached through its group (project, group, epics, nodes); for a group they are reached
 * directly. A null at any level gives an empty list, because each chain starts with
 * Optional.ofNullable, even though the parameters carry no @Nullable marker.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupEpicsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectEpicsQuery;

public class GitLabEpicConverter {

	public static List<GitLabNamedReferenceDto> convertProjectEpics(GetProjectEpicsQuery.Data projectEpicsData) {

		List<GetProjectEpicsQuery.Node> nodes = Optional.ofNullable(projectEpicsData)
			.map(GetProjectEpicsQuery.Data::project)
			.map(GetProjectEpicsQuery.Project::group)
			.map(GetProjectEpicsQuery.Group::epics)
			.map(GetProjectEpicsQuery.Epics::nodes)
			.orElse(Collections.emptyList());

		return nodes.stream()
			.map(GitLabEpicConverter::convertOneProjectEpic)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOneProjectEpic(GetProjectEpicsQuery.Node node) {
		// The epic title fills the DTO's name slot; the order of the nodes is kept.
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	public static List<GitLabNamedReferenceDto> convertGroupEpics(GetGroupEpicsQuery.Data groupEpicsData) {

		List<GetGroupEpicsQuery.Node> nodes = Optional.ofNullable(groupEpicsData)
			.map(GetGroupEpicsQuery.Data::group)
			.map(GetGroupEpicsQuery.Group::epics)
			.map(GetGroupEpicsQuery.Epics::nodes)
			.orElse(Collections.emptyList());

		return nodes.stream()
			.map(GitLabEpicConverter::convertOneGroupEpic)
			.collect(Collectors.toList());
	}

	private static GitLabNamedReferenceDto convertOneGroupEpic(GetGroupEpicsQuery.Node node) {
		// Same mapping as the project variant, applied to the group query's node type.
		return new GitLabNamedReferenceDto(node.id(), node.title());
	}

	private GitLabEpicConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
