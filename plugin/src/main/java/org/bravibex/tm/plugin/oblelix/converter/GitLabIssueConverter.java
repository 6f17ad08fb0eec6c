/*
 * Turns the data objects of the GitLab GraphQL issue queries into immutable GitLabIssue values.
 * Each list converter walks its query's nested path with Optional, so a null at any level ends in
 * the same exception built by GitLabConverters.exception. It then drops null nodes and hands each
 * node's fragments to toIssue, passing null for the Premium fragment on Community queries. Board
 * converters delegate to the generic convertBoardFirstPage, which also records each board list's
 * next-page cursor, while single-issue converters return an empty Optional instead of throwing.
 * Every date scalar goes through DateConverter, so a date it cannot parse becomes null rather than
 * an error.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueNotesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetIssueByIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetIssueCommunityByIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssuesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.fragment.IssueCoreFields;
import org.bravibex.tm.plugin.oblelix.graphql.generated.fragment.IssueNoteFields;
import org.bravibex.tm.plugin.oblelix.graphql.generated.fragment.IssuePremiumFields;

/**
 * Static converters from the issue queries' results to GitLabIssue, one per query; every query reads
 * its issues through the same fragments (core fields, Premium fields, notes). A list converter throws
 * InvalidGitLabResponseException when the data lacks the perimeter or its issues (unknown perimeter,
 * error-only answer); null entries are skipped.
 */
public final class GitLabIssueConverter {

	/**
	 * Only static members are used; the private constructor blocks instantiation, and the throw
	 * also stops creation through reflection.
	 */
	private GitLabIssueConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * The first page of every list of a board: the issues found, in list order, and for each board list id
	 * the cursor of its next page, empty when the list has no more issues.
	 */
	public record BoardIssuesFirstPageResult(List<GitLabIssue> issues, Map<String, Optional<String>> endCursorByBoardListId) {
	}

	/**
	 * The notes of the issues on the first page of every list of a board, keyed by issue global id.
	 */
	public record BoardIssueNotesFirstPageResult(Map<String, List<GitLabNote>> notesByIssueId) {
	}

	/**
	 * Premium project query: all three fragments are read, so the issue gets iteration, weight,
	 * epic, health status and notes.
	 */
	public static List<GitLabIssue> convertProjectIssuesPremium(@Nullable GetProjectIssuesQuery.Data data) {
		// A null data, project, issues or nodes list all end in the same exception; an empty nodes
		// list gives an empty result, not an error.
		return Optional.ofNullable(data)
			.map(GetProjectIssuesQuery.Data::project)
			.map(GetProjectIssuesQuery.Project::issues)
			.map(GetProjectIssuesQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed project issues"))
			.stream()
			.filter(Objects::nonNull)
			.map(node -> toIssue(node.fragments().issueCoreFields(), node.fragments().issuePremiumFields(), node.fragments().issueNoteFields()))
			.toList();
	}

	/**
	 * Community variant: the Premium fragment is passed as null, so the Premium-only attributes of
	 * each issue stay null.
	 */
	public static List<GitLabIssue> convertProjectIssuesCommunity(@Nullable GetProjectIssuesCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIssuesCommunityQuery.Data::project)
			.map(GetProjectIssuesCommunityQuery.Project::issues)
			.map(GetProjectIssuesCommunityQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed project issues"))
			.stream()
			.filter(Objects::nonNull)
			.map(node -> toIssue(node.fragments().issueCoreFields(), null, node.fragments().issueNoteFields()))
			.toList();
	}

	/**
	 * Same walk as the project converters, but rooted at the group, so it covers issues of every
	 * project in that group the query returns.
	 */
	public static List<GitLabIssue> convertGroupIssuesPremium(@Nullable GetGroupIssuesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIssuesQuery.Data::group)
			.map(GetGroupIssuesQuery.Group::issues)
			.map(GetGroupIssuesQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group issues"))
			.stream()
			.filter(Objects::nonNull)
			.map(node -> toIssue(node.fragments().issueCoreFields(), node.fragments().issuePremiumFields(), node.fragments().issueNoteFields()))
			.toList();
	}

	/**
	 * Community group variant; Premium attributes stay null.
	 */
	public static List<GitLabIssue> convertGroupIssuesCommunity(@Nullable GetGroupIssuesCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIssuesCommunityQuery.Data::group)
			.map(GetGroupIssuesCommunityQuery.Group::issues)
			.map(GetGroupIssuesCommunityQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group issues"))
			.stream()
			.filter(Objects::nonNull)
			.map(node -> toIssue(node.fragments().issueCoreFields(), null, node.fragments().issueNoteFields()))
			.toList();
	}

	/**
	 * Reads a single board list's issues, typically a later page fetched with a cursor from
	 * BoardIssuesFirstPageResult.
	 */
	public static List<GitLabIssue> convertBoardListIssuesPremium(@Nullable GetBoardListIssuesQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssuesQuery.Data::boardList)
			.map(GetBoardListIssuesQuery.BoardList::issues)
			.map(GetBoardListIssuesQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed board list issues"))
			.stream()
			.filter(Objects::nonNull)
			.map(node -> toIssue(node.fragments().issueCoreFields(), node.fragments().issuePremiumFields(), node.fragments().issueNoteFields()))
			.toList();
	}

	/**
	 * Community board list variant; Premium attributes stay null.
	 */
	public static List<GitLabIssue> convertBoardListIssuesCommunity(@Nullable GetBoardListIssuesCommunityQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetBoardListIssuesCommunityQuery.Data::boardList)
			.map(GetBoardListIssuesCommunityQuery.BoardList::issues)
			.map(GetBoardListIssuesCommunityQuery.Issues::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed board list issues"))
			.stream()
			.filter(Objects::nonNull)
			.map(node -> toIssue(node.fragments().issueCoreFields(), null, node.fragments().issueNoteFields()))
			.toList();
	}

	/**
	 * First page of every list of a project board, with the Premium fragment.
	 */
	public static BoardIssuesFirstPageResult convertProjectBoardIssuesPremium(@Nullable GetProjectFilteredBoardIssuesQuery.Data data) {
		// Only the path down to the lists is required; a null list entry or a list without issues
		// is tolerated further on.
		List<GetProjectFilteredBoardIssuesQuery.Node> boardLists = Optional.ofNullable(data)
			.map(GetProjectFilteredBoardIssuesQuery.Data::project)
			.map(GetProjectFilteredBoardIssuesQuery.Project::board)
			.map(GetProjectFilteredBoardIssuesQuery.Board::lists)
			.map(GetProjectFilteredBoardIssuesQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed project board issues"));
		// The cursor lambda yields null when hasNextPage is false, which convertBoardFirstPage
		// turns into an empty Optional for that list.
		return convertBoardFirstPage(boardLists, GetProjectFilteredBoardIssuesQuery.Node::id, GetProjectFilteredBoardIssuesQuery.Node::issues, GetProjectFilteredBoardIssuesQuery.Issues::nodes,
			issues -> issues.pageInfo().hasNextPage() ? issues.pageInfo().endCursor() : null,
			node -> toIssue(node.fragments().issueCoreFields(), node.fragments().issuePremiumFields(), node.fragments().issueNoteFields()));
	}

	/**
	 * Community project board variant; same cursor rule, Premium attributes stay null.
	 */
	public static BoardIssuesFirstPageResult convertProjectBoardIssuesCommunity(@Nullable GetProjectFilteredBoardIssuesCommunityQuery.Data data) {
		List<GetProjectFilteredBoardIssuesCommunityQuery.Node> boardLists = Optional.ofNullable(data)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Data::project)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Project::board)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Board::lists)
			.map(GetProjectFilteredBoardIssuesCommunityQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed project board issues"));
		// The generated types differ per query, so each converter passes its own accessors to the
		// shared generic walk.
		return convertBoardFirstPage(boardLists, GetProjectFilteredBoardIssuesCommunityQuery.Node::id, GetProjectFilteredBoardIssuesCommunityQuery.Node::issues, GetProjectFilteredBoardIssuesCommunityQuery.Issues::nodes,
			issues -> issues.pageInfo().hasNextPage() ? issues.pageInfo().endCursor() : null,
			node -> toIssue(node.fragments().issueCoreFields(), null, node.fragments().issueNoteFields()));
	}

	/**
	 * Premium group board variant; notes are passed as null, so each issue gets an empty note list
	 * here.
	 */
	public static BoardIssuesFirstPageResult convertGroupBoardIssuesPremium(@Nullable GetGroupFilteredBoardIssuesQuery.Data data) {
		List<GetGroupFilteredBoardIssuesQuery.Node> boardLists = Optional.ofNullable(data)
			.map(GetGroupFilteredBoardIssuesQuery.Data::group)
			.map(GetGroupFilteredBoardIssuesQuery.Group::board)
			.map(GetGroupFilteredBoardIssuesQuery.Board::lists)
			.map(GetGroupFilteredBoardIssuesQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group board issues"));
		// The notes of these issues come from convertGroupBoardIssueNotesPremium, keyed by global
		// id.
		return convertBoardFirstPage(boardLists, GetGroupFilteredBoardIssuesQuery.Node::id, GetGroupFilteredBoardIssuesQuery.Node::issues, GetGroupFilteredBoardIssuesQuery.Issues::nodes,
			issues -> issues.pageInfo().hasNextPage() ? issues.pageInfo().endCursor() : null,
			node -> toIssue(node.fragments().issueCoreFields(), node.fragments().issuePremiumFields(), null));
	}

	/**
	 * Community group board variant; unlike the Premium one it reads the notes fragment directly.
	 */
	public static BoardIssuesFirstPageResult convertGroupBoardIssuesCommunity(@Nullable GetGroupFilteredBoardIssuesCommunityQuery.Data data) {
		List<GetGroupFilteredBoardIssuesCommunityQuery.Node> boardLists = Optional.ofNullable(data)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Data::group)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Group::board)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Board::lists)
			.map(GetGroupFilteredBoardIssuesCommunityQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group board issues"));
		// Premium attributes are null; notes come from the same node.
		return convertBoardFirstPage(boardLists, GetGroupFilteredBoardIssuesCommunityQuery.Node::id, GetGroupFilteredBoardIssuesCommunityQuery.Node::issues, GetGroupFilteredBoardIssuesCommunityQuery.Issues::nodes,
			issues -> issues.pageInfo().hasNextPage() ? issues.pageInfo().endCursor() : null,
			node -> toIssue(node.fragments().issueCoreFields(), null, node.fragments().issueNoteFields()));
	}

	/**
	 * Issues without notes on GitLab get an empty list; issues absent from the answer get no entry.
	 */
	public static BoardIssueNotesFirstPageResult convertGroupBoardIssueNotesPremium(@Nullable GetGroupFilteredBoardIssueNotesQuery.Data data) {
		// Walks the same board path as the group board issues query, so its keys match the issues
		// read there.
		List<GetGroupFilteredBoardIssueNotesQuery.Node> boardLists = Optional.ofNullable(data)
			.map(GetGroupFilteredBoardIssueNotesQuery.Data::group)
			.map(GetGroupFilteredBoardIssueNotesQuery.Group::board)
			.map(GetGroupFilteredBoardIssueNotesQuery.Board::lists)
			.map(GetGroupFilteredBoardIssueNotesQuery.Lists::nodes)
			.orElseThrow(() -> GitLabConverters.exception("Received malformed group board issue notes"));
		// Insertion order follows board list order, then issue order within each list.
		Map<String, List<GitLabNote>> notesByIssueId = new LinkedHashMap<>();
		// Null lists, null issue blocks and null nodes are skipped at each level; an issue that
		// appears twice keeps the notes of its last occurrence, since put overwrites.
		boardLists.stream()
			.filter(Objects::nonNull)
			.map(GetGroupFilteredBoardIssueNotesQuery.Node::issues)
			.filter(Objects::nonNull)
			.map(GetGroupFilteredBoardIssueNotesQuery.Issues::nodes)
			.filter(Objects::nonNull)
			.flatMap(List::stream)
			.filter(Objects::nonNull)
			.forEach(node -> notesByIssueId.put(node.id(), convertNotes(node.fragments().issueNoteFields())));
		// Empty board lists give an empty map, not an exception.
		return new BoardIssueNotesFirstPageResult(notesByIssueId);
	}

	/**
	 * @return the issue, or empty when the data or the issue is null (unknown id, error-only answer)
	 */
	public static Optional<GitLabIssue> convertSingleIssuePremium(@Nullable GetIssueByIdQuery.Data data) {
		// An unknown id answers with a null issue, which maps to an empty Optional instead of an
		// exception.
		return Optional.ofNullable(data)
			.map(GetIssueByIdQuery.Data::issue)
			.map(issue -> toIssue(issue.fragments().issueCoreFields(), issue.fragments().issuePremiumFields(), issue.fragments().issueNoteFields()));
	}

	/**
	 * @return the issue, or empty when the data or the issue is null (unknown id, error-only answer)
	 */
	public static Optional<GitLabIssue> convertSingleIssueCommunity(@Nullable GetIssueCommunityByIdQuery.Data data) {
		// Community variant of the single-issue lookup; Premium attributes stay null.
		return Optional.ofNullable(data)
			.map(GetIssueCommunityByIdQuery.Data::issue)
			.map(issue -> toIssue(issue.fragments().issueCoreFields(), null, issue.fragments().issueNoteFields()));
	}

	private static <L, S, I> BoardIssuesFirstPageResult convertBoardFirstPage(
		List<L> boardLists,
		Function<L, String> listIdExtractor,
		Function<L, S> issuesExtractor,
		Function<S, List<I>> nodesExtractor,
		Function<S, String> nextCursorExtractor,
		Function<I, GitLabIssue> issueConverter
	) {
		// Issues of all lists are flattened into one list, in list order then node order.
		List<GitLabIssue> issues = new ArrayList<>();
		// LinkedHashMap keeps the board list order; a repeated list id overwrites the earlier
		// cursor but its issues are still added.
		Map<String, Optional<String>> endCursorByBoardListId = new LinkedHashMap<>();
		for (L boardList : boardLists) {
			// A null board list entry contributes neither a cursor entry nor issues.
			if (boardList == null) {
				continue;
			}
			S listIssues = issuesExtractor.apply(boardList);
			// Example: list A with hasNextPage true and endCursor "c1" maps to Optional.of("c1");
			// list B with hasNextPage false, or with a null issues block, maps to
			// Optional.empty(), because Optional.map turns a null result into empty.
			endCursorByBoardListId.put(listIdExtractor.apply(boardList), Optional.ofNullable(listIssues).map(nextCursorExtractor));
			// A list whose nodes are null adds no issues but keeps its cursor entry.
			Optional.ofNullable(listIssues)
				.map(nodesExtractor)
				.ifPresent(nodes -> nodes.stream().filter(Objects::nonNull).map(issueConverter).forEach(issues::add));
		}
		return new BoardIssuesFirstPageResult(issues, endCursorByBoardListId);
	}

	/**
	 * Builds an issue from its fragments; premium and notes may be null when the query did not select
	 * them.
	 */
	private static GitLabIssue toIssue(IssueCoreFields core, @Nullable IssuePremiumFields premium, @Nullable IssueNoteFields notes) {
		// Core fields are always set; the Premium ones are added below only when that fragment is
		// present.
		GitLabIssue.Builder builder = GitLabIssue.builder()
			.globalId(core.id())
			.iid(core.iid())
			.title(core.title())
			.description(core.description())
			.webUrl(core.webUrl())
			.projectId(core.projectId())
			.reference(core.reference())
			.createdAt(toDate(core.createdAt()))
			.updatedAt(toDate(core.updatedAt()))
			.closedAt(toDate(core.closedAt()))
			.dueDate(toDate(core.dueDate()))
			.state(core.state().rawValue())
			.type(core.type() == null ? null : core.type().rawValue())
			.confidential(core.confidential())
			.author(core.author().username())
			.assignees(Optional.ofNullable(core.assignees())
				.map(IssueCoreFields.Assignees::nodes)
				.map(nodes -> nodes.stream().filter(Objects::nonNull).map(IssueCoreFields.Node::username).toList())
				.orElse(List.of()))
			.labels(Optional.ofNullable(core.labels())
				.map(IssueCoreFields.Labels::nodes)
				.map(nodes -> nodes.stream().filter(Objects::nonNull).map(IssueCoreFields.Node1::title).toList())
				.orElse(List.of()))
			.milestone(GitLabConverters.extractNamedReference(core.milestone(), IssueCoreFields.Milestone::id, IssueCoreFields.Milestone::title))
			.notes(convertNotes(notes));
		// A null premium fragment leaves iteration, weight, epic and health status null in the
		// built issue.
		if (premium != null) {
			// An issue without an iteration gives a null IterationDto via toIteration.
			builder.iteration(toIteration(premium.iteration()))
				.weight(premium.weight())
				.epic(GitLabConverters.extractNamedReference(premium.epic(), IssuePremiumFields.Epic::id, IssuePremiumFields.Epic::title))
				.healthStatus(premium.healthStatus() == null ? null : premium.healthStatus().rawValue());
		}
		// The GitLabIssue constructor copies the assignee, label and note lists, so later changes
		// to them do not reach the issue.
		return builder.build();
	}

	/**
	 * A null fragment, notes block or nodes list gives an empty list, never null.
	 */
	private static List<GitLabNote> convertNotes(@Nullable IssueNoteFields notes) {
		// Entries for which extractGitLabNote returns null are dropped after mapping.
		return Optional.ofNullable(notes)
			.map(IssueNoteFields::notes)
			.map(IssueNoteFields.Notes::nodes)
			.map(nodes -> nodes.stream()
				.map(node -> GitLabConverters.extractGitLabNote(node, IssueNoteFields.Node::id, IssueNoteFields.Node::body))
				.filter(Objects::nonNull)
				.toList())
			.orElse(List.of());
	}

	/**
	 * Builds the iteration with its cadence title and state; the dates are parsed like every other
	 * date.
	 */
	private static IterationDto toIteration(@Nullable IssuePremiumFields.Iteration iteration) {
		// No iteration on the issue gives null, which the builder keeps as is.
		if (iteration == null) {
			return null;
		}
		return new IterationDto(iteration.id(),
			iteration.title(),
			toDate(iteration.startDate()),
			toDate(iteration.dueDate()),
			iteration.iterationCadence().title(),
			iteration.state());
	}

	/**
	 * The GraphQL date scalars arrive as untyped objects, so their text form is parsed.
	 */
	private static Date toDate(@Nullable Object date) {
		// Example: "2024-01-31" becomes midnight UTC of that day; text that DateConverter cannot
		// parse gives null instead of failing the conversion.
		return date != null ? DateConverter.parseDate(date.toString()) : null;
	}
}
