/*
 * Extracts the plain label titles from GitLab GraphQL project-label and group-label responses.
 * Both public methods unwrap the nullable response chain with Optional and return an empty list if
 * any level is null. Otherwise they keep every title in response order, duplicates included.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupLabelsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectLabelsQuery;

public class GitLabLabelConverter {

	/**
	 * Throws to block instantiation, including through reflection; the class only offers static
	 * methods.
	 */
	private GitLabLabelConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * A missing project, labels connection or node list all collapse to an empty list.
	 */
	public static List<String> convertProjectLabels(@Nullable GetProjectLabelsQuery.Data projectLabelsData) {
		List<GetProjectLabelsQuery.Node> nodes = Optional.ofNullable(projectLabelsData)
			.map(GetProjectLabelsQuery.Data::project)
			.map(GetProjectLabelsQuery.Project::labels)
			.map(GetProjectLabelsQuery.Labels::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabLabelConverter::convertOneProjectLabel)
			.collect(Collectors.toList());
	}

	private static String convertOneProjectLabel(GetProjectLabelsQuery.Node node) {
		return node.title();
	}

	/**
	 * Mirrors convertProjectLabels for the group query's generated types.
	 */
	public static List<String> convertGroupLabels(@Nullable GetGroupLabelsQuery.Data groupLabelsData) {
		List<GetGroupLabelsQuery.Node> nodes = Optional.ofNullable(groupLabelsData)
			.map(GetGroupLabelsQuery.Data::group)
			.map(GetGroupLabelsQuery.Group::labels)
			.map(GetGroupLabelsQuery.Labels::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabLabelConverter::convertOneGroupLabel)
			.collect(Collectors.toList());
	}

	private static String convertOneGroupLabel(GetGroupLabelsQuery.Node node) {
		return node.title();
	}
}
