/*
 * Turns GitLab GraphQL iteration query results into IterationDto lists for three query shapes: a
 * project, a single group, and a group together with its descendant groups. Each public method
 * walks the nullable response chain with Optional, so a null at any level yields an empty result
 * instead of an exception. Each node then goes through a per-type converter that fills the same
 * six fields. For the group-with-descendants query, convertFirstPageGroupIterations also records
 * each group's pagination end cursor by full path, so later pages can be fetched per group. Dates
 * are handed to DateConverter as strings by retrieveDate.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIterationsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIterationsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetSingleGroupIterationsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.fragment.GetGroupIterations;
import org.bravibex.tm.plugin.oblelix.graphql.generated.fragment.GetGroupIterationsWithoutAncestors;

public class GitLabIterationConverter {

	/**
	 * Throws so that even a reflective call cannot create an instance; every member is static.
	 */
	private GitLabIterationConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * Returns one DTO per iteration node in response order; a null response, project, iterations
	 * connection or node list gives an empty list.
	 */
	public static List<IterationDto> convertProjectIterations(@Nullable GetProjectIterationsQuery.Data projectIterationsData) {
		List<GetProjectIterationsQuery.Node> nodes = Optional.ofNullable(projectIterationsData)
			.map(GetProjectIterationsQuery.Data::project)
			.map(GetProjectIterationsQuery.Project::iterations)
			.map(GetProjectIterationsQuery.Iterations::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabIterationConverter::convertOneProjectIteration)
			.collect(Collectors.toList());
	}

	private static IterationDto convertOneProjectIteration(GetProjectIterationsQuery.Node node) {
		return new IterationDto(node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title(),
			node.state());
	}

	/**
	 * Bundles the two results derived from one group-iterations response: the converted first page
	 * and the per-group cursors needed to request the following pages.
	 */
	public static class GroupIterationsFirstPageResult {
		/** The list of iterations only taken from page one for all groups */
		public final List<IterationDto> firstPageIterations;
		/** Maps the group path to the "end cursor" pagination value for that group. An empty optional means that no end cursor was received for that group. */
		public final Map<String, Optional<String>> endCursorsByGroupPath;

		public GroupIterationsFirstPageResult(List<IterationDto> firstPageIterations, Map<String, Optional<String>> endCursorsByGroupPath) {
			this.firstPageIterations = firstPageIterations;
			this.endCursorsByGroupPath = endCursorsByGroupPath;
		}
	}

	/**
	 * Both steps read the same response independently, so null data yields an empty list together
	 * with an empty cursor map.
	 */
	public static GroupIterationsFirstPageResult convertFirstPageGroupIterations(@Nullable GetGroupIterationsQuery.Data data) {
		final List<IterationDto> iterations = convertGroupIterations(data);
		final Map<String, Optional<String>> endCursorsByGroupPath = extractEndCursorsByGroupPath(data);
		return new GroupIterationsFirstPageResult(iterations, endCursorsByGroupPath);
	}

	/**
	 * Puts the root group first and then every descendant, keyed by full path; a later entry with
	 * the same path replaces an earlier one. The cursor is empty when the iterations connection,
	 * its page info or the cursor itself is null. For example, root path a with cursor c1 and
	 * descendant a/b without iterations gives {a=Optional[c1], a/b=Optional.empty}.
	 */
	private static Map<String, Optional<String>> extractEndCursorsByGroupPath(@Nullable GetGroupIterationsQuery.Data data) {
		final Map<String, Optional<String>> result = new HashMap<>();

		Optional.ofNullable(data)
			.map(GetGroupIterationsQuery.Data::group)
			.ifPresent(group -> {
				GetGroupIterations.Iterations iterations = group.fragments().getGroupIterations().iterations();
				Optional<String> endCursor = Optional.ofNullable(iterations)
					.map(GetGroupIterations.Iterations::pageInfo)
					.map(GetGroupIterations.PageInfo::endCursor);
				result.put(group.fullPath(), endCursor);
			});

		Optional.ofNullable(data)
			.map(GetGroupIterationsQuery.Data::group)
			.map(GetGroupIterationsQuery.Group::descendantGroups)
			.map(GetGroupIterationsQuery.DescendantGroups::nodes)
			.ifPresent(descendantGroupNodes -> {
				descendantGroupNodes.forEach(groupNode -> {
					GetGroupIterationsWithoutAncestors.Iterations iterations = groupNode.fragments().getGroupIterationsWithoutAncestors().iterations();
					Optional<String> endCursor = Optional.ofNullable(iterations)
						.map(GetGroupIterationsWithoutAncestors.Iterations::pageInfo)
						.map(GetGroupIterationsWithoutAncestors.PageInfo::endCursor);
					result.put(groupNode.fullPath(), endCursor);
				});
			});

		return result;
	}

	/**
	 * Places the root group's iterations before those of its descendants and keeps each group's
	 * node order. Descendants whose iterations or node list is null are filtered out before
	 * flattening instead of failing.
	 */
	private static List<IterationDto> convertGroupIterations(@Nullable GetGroupIterationsQuery.Data groupIterationsData) {
		List<GetGroupIterations.Node> nodes = Optional.ofNullable(groupIterationsData)
			.map(GetGroupIterationsQuery.Data::group)
			.map(GetGroupIterationsQuery.Group::fragments)
			.map(GetGroupIterationsQuery.Group.Fragments::getGroupIterations)
			.map(GetGroupIterations::iterations)
			.map(GetGroupIterations.Iterations::nodes)
			.orElse(Collections.emptyList());
		// When the response, group or descendant list is absent, an empty stream is used, so the
		// concatenation below still receives the root group's iterations.
		Stream<GetGroupIterationsWithoutAncestors.Node> descendantNodes = Optional.ofNullable(groupIterationsData)
			.map(GetGroupIterationsQuery.Data::group)
			.map(GetGroupIterationsQuery.Group::descendantGroups)
			.map(GetGroupIterationsQuery.DescendantGroups::nodes)
			.map(descendantGroupNodes -> descendantGroupNodes.stream()
				.map(GetGroupIterationsQuery.Node::fragments)
				.map(GetGroupIterationsQuery.Node.Fragments::getGroupIterationsWithoutAncestors)
				.map(GetGroupIterationsWithoutAncestors::iterations)
				.filter(Objects::nonNull)
				.map(GetGroupIterationsWithoutAncestors.Iterations::nodes)
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
		).orElse(Stream.<GetGroupIterationsWithoutAncestors.Node>builder().build());
		List<IterationDto> groupIterations = nodes.stream()
			.map(GitLabIterationConverter::convertOneGroupIteration)
			.collect(Collectors.toList());
		// The descendant stream is consumed here exactly once and cannot be reused afterwards.
		List<IterationDto> descendantIterations = descendantNodes
			.map(GitLabIterationConverter::convertOneGroupIteration)
			.collect(Collectors.toList());
		return Stream.concat(groupIterations.stream(), descendantIterations.stream())
			.collect(Collectors.toList());
	}

	/**
	 * Two overloads are needed because the root and descendant groups use distinct generated
	 * fragment node types with identical fields.
	 */
	private static IterationDto convertOneGroupIteration(GetGroupIterations.Node node) {
		return new IterationDto(node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title(),
			node.state());
	}

	private static IterationDto convertOneGroupIteration(GetGroupIterationsWithoutAncestors.Node node) {
		return new IterationDto(node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title(),
			node.state());
	}

	public static List<IterationDto> convertSingleGroupIterations(@Nullable GetSingleGroupIterationsQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetSingleGroupIterationsQuery.Data::group)
			.map(GetSingleGroupIterationsQuery.Group::iterations)
			.map(GetSingleGroupIterationsQuery.Iterations::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GitLabIterationConverter::convertOneSingleGroupIteration)
			.collect(Collectors.toList());
	}

	/**
	 * Applies the same field mapping as the other converters to the single-group query's node
	 * type.
	 */
	private static IterationDto convertOneSingleGroupIteration(GetSingleGroupIterationsQuery.Node node) {
		return new IterationDto(node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.iterationCadence().title(),
			node.state());
	}

	/** Converts a date object from GraphQL to a date. If the date object is null, null is returned */
	private static Date retrieveDate(Object date) {
		// The parameter is typed Object, so the value's string form is what reaches DateConverter.
		return date != null ? DateConverter.parseDate(date.toString()) : null;
	}
}
