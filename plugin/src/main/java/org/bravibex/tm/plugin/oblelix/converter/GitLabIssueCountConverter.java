/*
 * Unpacks generated issue-count GraphQL query results into a single int, with one static method
 * for each query type: project or group scope, Premium or Community variant. The plain count
 * methods follow a null-safe Optional chain down to the issues count. The board methods follow the
 * chain down to the board's list nodes and add up the count of each list. Any missing link on a
 * chain, including null query data, ends in orElseThrow, so callers get a NoSuchElementException
 * rather than a zero.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupFilteredBoardIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectFilteredBoardIssueCountQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueCountCommunityQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIssueCountQuery;

public class GitLabIssueCountConverter {

  /**
   * The constructor throws, so no instance can be made, not even through reflection, and the class
   * is used only through its static methods.
   */
  private GitLabIssueCountConverter() {
    throw new IllegalStateException("This class is not meant to be instantiated.");
  }

  /**
   * Walks data, project, issues and count; if any of these is null the Optional turns empty and
   * orElseThrow raises NoSuchElementException, so a missing project is never reported as zero
   * issues.
   */
  public static int convertProjectIssueCount(GetProjectIssueCountQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetProjectIssueCountQuery.Data::project)
      .map(GetProjectIssueCountQuery.Project::issues)
      .map(GetProjectIssueCountQuery.Issues::count)
      .orElseThrow();
  }

  /**
   * Same chain as convertProjectIssueCount but on the Community query's types, with the same throw
   * rule.
   */
  public static int convertProjectIssueCountCommunity(GetProjectIssueCountCommunityQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetProjectIssueCountCommunityQuery.Data::project)
      .map(GetProjectIssueCountCommunityQuery.Project::issues)
      .map(GetProjectIssueCountCommunityQuery.Issues::count)
      .orElseThrow();
  }

  /**
   * Only a null data, project, board, lists or nodes link throws here; once the node list is
   * reached, an empty list sums to 0.
   */
  public static int convertProjectBoardIssueCount(GetProjectFilteredBoardIssueCountQuery.Data queryData) {
    List<GetProjectFilteredBoardIssueCountQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetProjectFilteredBoardIssueCountQuery.Data::project)
      .map(GetProjectFilteredBoardIssueCountQuery.Project::board)
      .map(GetProjectFilteredBoardIssueCountQuery.Board::lists)
      .map(GetProjectFilteredBoardIssueCountQuery.Lists::nodes)
      .orElseThrow();
    // Lists whose issues are null are dropped before summing, so they count as nothing instead of
    // failing; for example, lists with counts 3 and 5 plus one with null issues give 8.
    return boardListNodes.stream()
      .map(GetProjectFilteredBoardIssueCountQuery.Node::issues)
      .filter(Objects::nonNull)
      .mapToInt(GetProjectFilteredBoardIssueCountQuery.Issues::count)
      .sum();
  }

  /**
   * Community form of convertProjectBoardIssueCount, with the same throw and sum rules.
   */
  public static int convertProjectBoardIssueCountCommunity(GetProjectFilteredBoardIssueCountCommunityQuery.Data queryData) {
    List<GetProjectFilteredBoardIssueCountCommunityQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetProjectFilteredBoardIssueCountCommunityQuery.Data::project)
      .map(GetProjectFilteredBoardIssueCountCommunityQuery.Project::board)
      .map(GetProjectFilteredBoardIssueCountCommunityQuery.Board::lists)
      .map(GetProjectFilteredBoardIssueCountCommunityQuery.Lists::nodes)
      .orElseThrow();
    return boardListNodes.stream()
      .map(GetProjectFilteredBoardIssueCountCommunityQuery.Node::issues)
      .filter(Objects::nonNull)
      .mapToInt(GetProjectFilteredBoardIssueCountCommunityQuery.Issues::count)
      .sum();
  }

  /**
   * Group counterpart of convertProjectIssueCount: walks data, group, issues and count, and throws
   * NoSuchElementException if any of them is null.
   */
  public static int convertGroupIssueCount(GetGroupIssueCountQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetGroupIssueCountQuery.Data::group)
      .map(GetGroupIssueCountQuery.Group::issues)
      .map(GetGroupIssueCountQuery.Issues::count)
      .orElseThrow();
  }

  public static int convertGroupIssueCountCommunity(GetGroupIssueCountCommunityQuery.Data queryData) {
    return Optional.ofNullable(queryData)
      .map(GetGroupIssueCountCommunityQuery.Data::group)
      .map(GetGroupIssueCountCommunityQuery.Group::issues)
      .map(GetGroupIssueCountCommunityQuery.Issues::count)
      .orElseThrow();
  }

  /**
   * Reaches the node list through group and board instead of project; an empty node list gives 0,
   * and lists with null issues add nothing.
   */
  public static int convertGroupBoardIssueCount(GetGroupFilteredBoardIssueCountQuery.Data queryData) {
    List<GetGroupFilteredBoardIssueCountQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetGroupFilteredBoardIssueCountQuery.Data::group)
      .map(GetGroupFilteredBoardIssueCountQuery.Group::board)
      .map(GetGroupFilteredBoardIssueCountQuery.Board::lists)
      .map(GetGroupFilteredBoardIssueCountQuery.Lists::nodes)
      .orElseThrow();
    return boardListNodes.stream()
      .map(GetGroupFilteredBoardIssueCountQuery.Node::issues)
      .filter(Objects::nonNull)
      .mapToInt(GetGroupFilteredBoardIssueCountQuery.Issues::count)
      .sum();
  }

  /**
   * Community form of convertGroupBoardIssueCount, with the same throw and sum rules.
   */
  public static int convertGroupBoardIssueCountCommunity(GetGroupFilteredBoardIssueCountCommunityQuery.Data queryData) {
    List<GetGroupFilteredBoardIssueCountCommunityQuery.Node> boardListNodes = Optional.ofNullable(queryData)
      .map(GetGroupFilteredBoardIssueCountCommunityQuery.Data::group)
      .map(GetGroupFilteredBoardIssueCountCommunityQuery.Group::board)
      .map(GetGroupFilteredBoardIssueCountCommunityQuery.Board::lists)
      .map(GetGroupFilteredBoardIssueCountCommunityQuery.Lists::nodes)
      .orElseThrow();
    return boardListNodes.stream()
      .map(GetGroupFilteredBoardIssueCountCommunityQuery.Node::issues)
      .filter(Objects::nonNull)
      .mapToInt(GetGroupFilteredBoardIssueCountCommunityQuery.Issues::count)
      .sum();
  }

}
