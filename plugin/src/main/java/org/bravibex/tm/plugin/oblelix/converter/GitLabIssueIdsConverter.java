/*
 * Turns generated GraphQL query results into lists of issue ids, each in a Premium and a Community
 * form: project and group issue lists, filtered boards, and a single board list. Each method walks
 * a null-safe Optional chain to a node list and throws NoSuchElementException from orElseThrow
 * when any link, including the data itself, is null. The board methods also return, in
 * BoardIssueIdsFirstPageResult, an end cursor for each board list, which the extractEndCursor
 * helpers read. The convertBoardListIssueIds methods read the ids of one board list on its own.
 * The id lists come from Stream.toList and so cannot be modified.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetBoardListIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueIdsQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueIdsQuery;

public final class GitLabIssueIdsConverter {

  private GitLabIssueIdsConverter() {
    throw new IllegalStateException("This class is not meant to be instantiated.");
  }

  /**
   * Null issue nodes are skipped, so the ids keep the order the query returned them in, with the
   * gaps closed up; a null nodes list throws, while an empty one gives an empty result.
   */
  public static List<String> convertProjectIssueIds(GetProjectIssueIdsQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetProjectIssueIdsQuery.Data::project)
      .map(GetProjectIssueIdsQuery.Project::issues)
      .map(GetProjectIssueIdsQuery.Issues::nodes)
      .orElseThrow()
      .stream()
      .filter(Objects::nonNull)
      .map(GetProjectIssueIdsQuery.Node::id)
      .toList();
  }

  /**
   * Community twin of convertProjectIssueIds, with the same skip and throw rules.
   */
  public static List<String> convertProjectIssueIdsCommunity(GetProjectIssueIdsCommunityQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetProjectIssueIdsCommunityQuery.Data::project)
      .map(GetProjectIssueIdsCommunityQuery.Project::issues)
      .map(GetProjectIssueIdsCommunityQuery.Issues::nodes)
      .orElseThrow()
      .stream()
      .filter(Objects::nonNull)
      .map(GetProjectIssueIdsCommunityQuery.Node::id)
      .toList();
  }

  /**
   * Pairs the issue ids from all lists of a board, in one flat list, with the end cursor of each
   * list, keyed by that list's id.
   */
  public static class BoardIssueIdsFirstPageResult {
    public final List<String> gitLabIssueIds;
    /**
     * An empty Optional means that list's issues, page info or end cursor was null.
     */
    public final Map<String, Optional<String>> endCursorByBoardListId;

    /**
     * Stores both references as given, without copying them.
     */
    public BoardIssueIdsFirstPageResult(List<String> gitLabIssueIds, Map<String, Optional<String>> endCursorByBoardListId) {
      this.gitLabIssueIds = gitLabIssueIds;
      this.endCursorByBoardListId = endCursorByBoardListId;
    }
  }

  /**
   * Reads the board's list nodes once and streams them twice: first to collect the ids, then to
   * build the cursor map.
   */
  public static BoardIssueIdsFirstPageResult convertProjectBoardIssueIds(GetProjectFilteredBoardIssueIdsQuery.Data queryData) {
    List<GetProjectFilteredBoardIssueIdsQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetProjectFilteredBoardIssueIdsQuery.Data::project)
      .map(GetProjectFilteredBoardIssueIdsQuery.Project::board)
      .map(GetProjectFilteredBoardIssueIdsQuery.Board::lists)
      .map(GetProjectFilteredBoardIssueIdsQuery.Lists::nodes)
      .orElseThrow();
    // Joins the ids of all lists in list order; a list with null issues or a null nodes list adds
    // none, and null issue nodes are skipped, so lists holding [a, b] and [c] give [a, b, c].
    List<String> gitlabIssueIds = boardListNodes
      .stream()
      .map(GetProjectFilteredBoardIssueIdsQuery.Node::issues)
      .filter(Objects::nonNull)
      .map(GetProjectFilteredBoardIssueIdsQuery.Issues::nodes)
      .filter(Objects::nonNull)
      .flatMap(Collection::stream)
      .filter(Objects::nonNull)
      .map(GetProjectFilteredBoardIssueIdsQuery.Node1::id)
      .toList();
    // Every list node gets an entry, even one with no issues, whose value is then Optional.empty;
    // Collectors.toMap throws IllegalStateException if two lists share an id, and the map keeps no
    // order.
    Map<String, Optional<String>> endCursorByBoardListId = boardListNodes
      .stream()
      .collect(
        Collectors.toMap(
          GetProjectFilteredBoardIssueIdsQuery.Node::id,
          GitLabIssueIdsConverter::extractEndCursorPremium
        )
      );
    return new BoardIssueIdsFirstPageResult(gitlabIssueIds, endCursorByBoardListId);
  }

  /**
   * Starts from Optional.of, which throws NullPointerException for a null node; a null issues,
   * pageInfo or endCursor gives an empty Optional and never null, which keeps the toMap values
   * non-null.
   */
  private static Optional<String> extractEndCursorPremium(GetProjectFilteredBoardIssueIdsQuery.Node boardListNode) {
    return Optional.of(boardListNode)
      .map(GetProjectFilteredBoardIssueIdsQuery.Node::issues)
      .map(GetProjectFilteredBoardIssueIdsQuery.Issues::pageInfo)
      .map(GetProjectFilteredBoardIssueIdsQuery.PageInfo::endCursor);
  }

  /**
   * Community form of convertProjectBoardIssueIds; it uses extractEndCursorCommunity for the
   * cursor values.
   */
  public static BoardIssueIdsFirstPageResult convertProjectBoardIssueIdsCommunity(GetProjectFilteredBoardIssueIdsCommunityQuery.Data queryData) {
    List<GetProjectFilteredBoardIssueIdsCommunityQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Data::project)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Project::board)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Board::lists)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Lists::nodes)
      .orElseThrow();
    List<String> gitlabIssueIds = boardListNodes
      .stream()
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Node::issues)
      .filter(Objects::nonNull)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Issues::nodes)
      .filter(Objects::nonNull)
      .flatMap(Collection::stream)
      .filter(Objects::nonNull)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Node1::id)
      .toList();
    Map<String, Optional<String>> endCursorByBoardListId = boardListNodes
      .stream()
      .collect(
        Collectors.toMap(
          GetProjectFilteredBoardIssueIdsCommunityQuery.Node::id,
          GitLabIssueIdsConverter::extractEndCursorCommunity
        )
      );
    return new BoardIssueIdsFirstPageResult(gitlabIssueIds, endCursorByBoardListId);
  }

  /**
   * Community counterpart of extractEndCursorPremium for project board list nodes, with the same
   * empty and null rules.
   */
  private static Optional<String> extractEndCursorCommunity(GetProjectFilteredBoardIssueIdsCommunityQuery.Node boardListNode) {
    return Optional.of(boardListNode)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Node::issues)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.Issues::pageInfo)
      .map(GetProjectFilteredBoardIssueIdsCommunityQuery.PageInfo::endCursor);
  }

  /**
   * Group form of convertProjectIssueIds: walks data, group, issues and nodes, throws on a null
   * link and skips null nodes.
   */
  public static List<String> convertGroupIssueIds(GetGroupIssueIdsQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetGroupIssueIdsQuery.Data::group)
      .map(GetGroupIssueIdsQuery.Group::issues)
      .map(GetGroupIssueIdsQuery.Issues::nodes)
      .orElseThrow()
      .stream()
      .filter(Objects::nonNull)
      .map(GetGroupIssueIdsQuery.Node::id)
      .toList();
  }

  /**
   * Community twin of convertGroupIssueIds.
   */
  public static List<String> convertGroupIssueIdsCommunity(GetGroupIssueIdsCommunityQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetGroupIssueIdsCommunityQuery.Data::group)
      .map(GetGroupIssueIdsCommunityQuery.Group::issues)
      .map(GetGroupIssueIdsCommunityQuery.Issues::nodes)
      .orElseThrow()
      .stream()
      .filter(Objects::nonNull)
      .map(GetGroupIssueIdsCommunityQuery.Node::id)
      .toList();
  }

  /**
   * Group form of convertProjectBoardIssueIds; the method reference picks the
   * extractEndCursorPremium overload that takes the group Node type, from the stream's element
   * type.
   */
  public static BoardIssueIdsFirstPageResult convertGroupBoardIssueIds(GetGroupFilteredBoardIssueIdsQuery.Data queryData) {
    List<GetGroupFilteredBoardIssueIdsQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetGroupFilteredBoardIssueIdsQuery.Data::group)
      .map(GetGroupFilteredBoardIssueIdsQuery.Group::board)
      .map(GetGroupFilteredBoardIssueIdsQuery.Board::lists)
      .map(GetGroupFilteredBoardIssueIdsQuery.Lists::nodes)
      .orElseThrow();
    List<String> gitlabIssueIds = boardListNodes
      .stream()
      .map(GetGroupFilteredBoardIssueIdsQuery.Node::issues)
      .filter(Objects::nonNull)
      .map(GetGroupFilteredBoardIssueIdsQuery.Issues::nodes)
      .filter(Objects::nonNull)
      .flatMap(Collection::stream)
      .filter(Objects::nonNull)
      .map(GetGroupFilteredBoardIssueIdsQuery.Node1::id)
      .toList();
    Map<String, Optional<String>> endCursorByBoardListId = boardListNodes
      .stream()
      .collect(
        Collectors.toMap(
          GetGroupFilteredBoardIssueIdsQuery.Node::id,
          GitLabIssueIdsConverter::extractEndCursorPremium
        )
      );
    return new BoardIssueIdsFirstPageResult(gitlabIssueIds, endCursorByBoardListId);
  }

  /**
   * Overload of the project helper for a group board list node; it returns empty in the same cases
   * and throws on a null node.
   */
  private static Optional<String> extractEndCursorPremium(GetGroupFilteredBoardIssueIdsQuery.Node boardListNode) {
    return Optional.of(boardListNode)
      .map(GetGroupFilteredBoardIssueIdsQuery.Node::issues)
      .map(GetGroupFilteredBoardIssueIdsQuery.Issues::pageInfo)
      .map(GetGroupFilteredBoardIssueIdsQuery.PageInfo::endCursor);
  }

  /**
   * Community form of convertGroupBoardIssueIds, with the same join, map and duplicate-id rules.
   */
  public static BoardIssueIdsFirstPageResult convertGroupBoardIssueIdsCommunity(GetGroupFilteredBoardIssueIdsCommunityQuery.Data queryData) {
    List<GetGroupFilteredBoardIssueIdsCommunityQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Data::group)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Group::board)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Board::lists)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Lists::nodes)
      .orElseThrow();
    List<String> gitlabIssueIds = boardListNodes
      .stream()
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Node::issues)
      .filter(Objects::nonNull)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Issues::nodes)
      .filter(Objects::nonNull)
      .flatMap(Collection::stream)
      .filter(Objects::nonNull)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Node1::id)
      .toList();
    Map<String, Optional<String>> endCursorByBoardListId = boardListNodes
      .stream()
      .collect(
        Collectors.toMap(
          GetGroupFilteredBoardIssueIdsCommunityQuery.Node::id,
          GitLabIssueIdsConverter::extractEndCursorCommunity
        )
      );
    return new BoardIssueIdsFirstPageResult(gitlabIssueIds, endCursorByBoardListId);
  }

  /**
   * Group Community overload; it returns empty when issues, pageInfo or endCursor is null.
   */
  private static Optional<String> extractEndCursorCommunity(GetGroupFilteredBoardIssueIdsCommunityQuery.Node boardListNode) {
    return Optional.of(boardListNode)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Node::issues)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.Issues::pageInfo)
      .map(GetGroupFilteredBoardIssueIdsCommunityQuery.PageInfo::endCursor);
  }

  /**
   * Null data is accepted as input but still ends in NoSuchElementException, as does a null
   * boardList, issues or nodes; null issue nodes are skipped.
   */
  public static List<String> convertBoardListIssueIdsPremium(@Nullable GetBoardListIssueIdsQuery.Data data) {
    return Optional.ofNullable(data)
      .map(GetBoardListIssueIdsQuery.Data::boardList)
      .map(GetBoardListIssueIdsQuery.BoardList::issues)
      .map(GetBoardListIssueIdsQuery.Issues::nodes)
      .orElseThrow()
      .stream()
      .filter(Objects::nonNull)
      .map(GetBoardListIssueIdsQuery.Node::id)
      .toList();
  }

  /**
   * Community form of convertBoardListIssueIdsPremium, with the same null and skip rules.
   */
  public static List<String> convertBoardListIssueIdsCommunity(@Nullable GetBoardListIssueIdsCommunityQuery.Data data) {
    return Optional.ofNullable(data)
      .map(GetBoardListIssueIdsCommunityQuery.Data::boardList)
      .map(GetBoardListIssueIdsCommunityQuery.BoardList::issues)
      .map(GetBoardListIssueIdsCommunityQuery.Issues::nodes)
      .orElseThrow()
      .stream()
      .filter(Objects::nonNull)
      .map(GetBoardListIssueIdsCommunityQuery.Node::id)
      .toList();
  }
}
