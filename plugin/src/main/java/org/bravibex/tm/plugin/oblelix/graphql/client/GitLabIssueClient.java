/*
 * Looks up one GitLab issue by global id with either the premium or the community GraphQL query,
 * each paired with its own converter; both go through GitLabClient.executeAndConvert with default
 * options.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.converter.GitLabIssueConverter;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetIssueByIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetIssueCommunityByIdQuery;

public class GitLabIssueClient {

  private final GitLabClient gitLabClient;

  public GitLabIssueClient(GitLabClient gitLabClient) {
    this.gitLabClient = gitLabClient;
  }

  public Optional<GitLabIssue> findIssueByGlobalIdPremium(String globalId) {
    GetIssueByIdQuery query = GetIssueByIdQuery.builder()
                                               .id(globalId)
                                               .build();
    // The converter reads only the data and ignores the top-level error list.
    return gitLabClient.executeAndConvert(query,
                                          (data, topLevelErrors) -> GitLabIssueConverter.convertSingleIssuePremium(data));
  }

  public Optional<GitLabIssue> findIssueByGlobalIdCommunity(String globalId) {
    GetIssueCommunityByIdQuery query = GetIssueCommunityByIdQuery.builder()
                                    .id(globalId)
                                    .build();
    return gitLabClient.executeAndConvert(query,
                                          (data, topLevelErrors) -> GitLabIssueConverter.convertSingleIssueCommunity(data));
  }

  /**
   * Sends the premium query first, and the community query only when the first returns an empty
   * Optional, so an instance of unknown type costs one or two requests.
   */
  public Optional<GitLabIssue> findIssueByGlobalIdOnUndeterminedInstanceType(String globalId) {
    return findIssueByGlobalIdPremium(globalId).or(() -> findIssueByGlobalIdCommunity(globalId));
  }
}
