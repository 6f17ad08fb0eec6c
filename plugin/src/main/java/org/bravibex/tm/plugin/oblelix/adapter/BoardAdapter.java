/*
 * Reads one board's scope (milestone, iteration, assignee, labels and weight) from either of two
 * generated query results through a single interface, so later code can handle a scope without
 * caring whether the board belongs to a project or a group. Each record wraps one generated Board
 * value and unwraps its nested objects with Optional chains, which turn a missing object or a
 * missing leaf into null. Labels fall back to an empty list instead of null. The two records
 * differ only in the generated types they name.
 */
package org.bravibex.tm.plugin.oblelix.adapter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupBoardScopeQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectBoardScopeQuery;

/**
 * Common reading of the scope of a project or a group board (two unrelated generated types). Every
 * getter returns null when the board has no such scope attribute.
 */
public interface BoardAdapter {

	/**
	 * Id and title read the same nested milestone object, so on a board without a milestone both
	 * are null. When a milestone is present, either one can still be null on its own if that field
	 * is null.
	 */
	String milestoneId();

	String milestoneTitle();

	String iterationId();

	String iterationTitle();

	String assigneeUsername();

	String assigneeName();

	/**
	 * @return the titles of the board's scope labels, empty when none
	 */
	List<String> getLabels();

	/**
	 * Integer rather than int, so that null can stand for a board that sets no weight.
	 */
	Integer weight();

	/**
	 * The scope of a project board.
	 */
	record ProjectBoard(GetProjectBoardScopeQuery.Board board) implements BoardAdapter {

		@Override
		public String milestoneId() {
			// A null milestone gives an empty Optional; so does a milestone whose id() is null,
			// because map yields empty on a null result. Both cases end in null.
			return Optional.ofNullable(board.milestone()).map(GetProjectBoardScopeQuery.Milestone::id).orElse(null);
		}

		@Override
		public String milestoneTitle() {
			return Optional.ofNullable(board.milestone()).map(GetProjectBoardScopeQuery.Milestone::title).orElse(null);
		}

		@Override
		public String iterationId() {
			return Optional.ofNullable(board.iteration()).map(GetProjectBoardScopeQuery.Iteration::id).orElse(null);
		}

		@Override
		public String iterationTitle() {
			return Optional.ofNullable(board.iteration()).map(GetProjectBoardScopeQuery.Iteration::title).orElse(null);
		}

		@Override
		public String assigneeUsername() {
			return Optional.ofNullable(board.assignee()).map(GetProjectBoardScopeQuery.Assignee::username).orElse(null);
		}

		@Override
		public String assigneeName() {
			return Optional.ofNullable(board.assignee()).map(GetProjectBoardScopeQuery.Assignee::name).orElse(null);
		}

		@Override
		public List<String> getLabels() {
			// Null labels or null nodes give an empty list. Null nodes are dropped before mapping,
			// so nodes [A, null, B] give ["A", "B"], but a node whose title is null still adds a
			// null entry. The result comes from Stream.toList and is unmodifiable.
			return Optional.ofNullable(board.labels())
				.map(GetProjectBoardScopeQuery.Labels::nodes)
				.map(nodes -> nodes.stream().filter(Objects::nonNull).map(GetProjectBoardScopeQuery.Node::title).toList())
				.orElse(List.of());
		}

		@Override
		public Integer weight() {
			// Weight sits directly on the board, so no unwrapping is needed and null is returned
			// as is.
			return board.weight();
		}
	}

	/**
	 * The scope of a group board.
	 */
	record GroupBoard(GetGroupBoardScopeQuery.Board board) implements BoardAdapter {

		@Override
		public String milestoneId() {
			// Same unwrapping as in the project record, against the group query's own Milestone
			// type.
			return Optional.ofNullable(board.milestone()).map(GetGroupBoardScopeQuery.Milestone::id).orElse(null);
		}

		@Override
		public String milestoneTitle() {
			return Optional.ofNullable(board.milestone()).map(GetGroupBoardScopeQuery.Milestone::title).orElse(null);
		}

		@Override
		public String iterationId() {
			return Optional.ofNullable(board.iteration()).map(GetGroupBoardScopeQuery.Iteration::id).orElse(null);
		}

		@Override
		public String iterationTitle() {
			return Optional.ofNullable(board.iteration()).map(GetGroupBoardScopeQuery.Iteration::title).orElse(null);
		}

		@Override
		public String assigneeUsername() {
			return Optional.ofNullable(board.assignee()).map(GetGroupBoardScopeQuery.Assignee::username).orElse(null);
		}

		@Override
		public String assigneeName() {
			return Optional.ofNullable(board.assignee()).map(GetGroupBoardScopeQuery.Assignee::name).orElse(null);
		}

		@Override
		public List<String> getLabels() {
			// Same rules as the project record: empty on null labels or nodes, with null nodes
			// skipped.
			return Optional.ofNullable(board.labels())
				.map(GetGroupBoardScopeQuery.Labels::nodes)
				.map(nodes -> nodes.stream().filter(Objects::nonNull).map(GetGroupBoardScopeQuery.Node::title).toList())
				.orElse(List.of());
		}

		@Override
		public Integer weight() {
			return board.weight();
		}
	}
}
