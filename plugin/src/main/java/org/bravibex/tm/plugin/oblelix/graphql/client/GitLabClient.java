/*
 * Entry point for one GitLab GraphQL endpoint. It owns a GraphqlClient built from the endpoint and
 * token, plus four sub-clients for projects, groups, issues and notes. Each sub-client is given
 * this instance, so its operations come back through executeAndConvert or the paging helpers.
 * Single operations go straight to GraphqlClient, which applies the error options. The paging
 * helpers call executeQuery themselves and walk pages through a PagingAdapter, feeding each page's
 * end cursor into the next query. The obsolete flag is state set from outside, by the client pool,
 * when the stored URL or token no longer match.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.PagingAdapter;
import org.bravibex.tm.plugin.oblelix.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;

import oblelix.com.apollographql.apollo.api.Mutation;
import oblelix.com.apollographql.apollo.api.Operation;
import oblelix.com.apollographql.apollo.api.Query;
import oblelix.com.apollographql.apollo.api.Response;

public class GitLabClient {
	private final String url;
	private final String token;
  private final GraphqlClient graphqlClient;

  private final GitLabProjectClient gitLabProjectClient;
  private final GitLabGroupClient gitLabGroupClient;
  private final GitLabIssueClient gitLabIssueClient;
  private final GitLabNoteClient gitLabNoteClient;

  /**
   * One converted page plus the end cursor the adapter read from it; passing endCursor back as
   * startCursor to getSinglePage fetches the following page.
   */
  public record Page<O>(O items, String endCursor) {}

  /**
   * Package-private and only changed through setObsolete. GitLabClientPool sets it to true on the
   * instance it replaces, so code still holding that old instance can tell through isObsolete that
   * a newer client exists.
   */
  boolean obsolete = false;

  public GitLabClient(String endpoint, String token) {
    this.url = endpoint;
    this.token = token;
    this.graphqlClient = createGraphqlClient(endpoint, token);
    // The sub-clients are created last, after graphqlClient is set, and they receive this instance
    // rather than the GraphqlClient, so every call they make goes through the methods below.
    this.gitLabProjectClient = new GitLabProjectClient(this);
    this.gitLabGroupClient = new GitLabGroupClient(this);
    this.gitLabIssueClient = new GitLabIssueClient(this);
    this.gitLabNoteClient = new GitLabNoteClient(this);
  }

  /**
   * Called from the constructor, so an override runs before any subclass field initializers.
   * Overriding it lets a subclass supply a different GraphqlClient for the same endpoint and
   * token.
   */
  protected GraphqlClient createGraphqlClient(String endpoint, String token) {
    return new GraphqlClient(endpoint, token);
  }

  public GitLabProjectClient getProjectClient() {
    return gitLabProjectClient;
  }

  public GitLabGroupClient getGroupClient() {
    return gitLabGroupClient;
  }

  public GitLabIssueClient getIssueClient() {
    return gitLabIssueClient;
  }

  public GitLabNoteClient getNoteClient() {
    return gitLabNoteClient;
  }

	/**
	 * This overload and the mutation overload without options use
	 * GraphqlQueryOptions.defaultOptions(). Whether top-level errors then throw or are only logged
	 * is whatever those defaults set for checkResponseErrors.
	 */
	public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(Query<D, T, V> query,
                                                                                             GraphqlClient.Converter<T, O> converter) {
    return executeAndConvert(query, converter, GraphqlQueryOptions.defaultOptions());
  }

  public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(Query<D, T, V> query,
                                                                                             GraphqlClient.Converter<T, O> converter,
                                                                                             GraphqlQueryOptions options) {
    return graphqlClient.executeAndConvert(query, converter, options);
  }

  public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(Mutation<D, T, V> mutation,
                                                                                             GraphqlClient.Converter<T, O> converter) {
    return executeAndConvert(mutation, converter, GraphqlQueryOptions.defaultOptions());
  }

  public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(Mutation<D, T, V> mutation,
                                                                                             GraphqlClient.Converter<T, O> converter,
                                                                                             GraphqlQueryOptions options) {
    return graphqlClient.executeAndConvert(mutation, converter, options);
  }

  /**
   * Starts from a null cursor, which is handed to the adapter unchanged as the cursor of the first
   * page.
   */
  public <D extends Operation.Data, T, V extends Operation.Variables, O> Collection<O> executeAndConvertAllPages(int pageSize,
                                                                                                                PagingAdapter<D, T, V> pagingAdapter,
                                                                                                                GraphqlClient.Converter<T, O> converter) {
    return executeAndConvertAllPagesAfter(pageSize, pagingAdapter, converter, null);
  }

  /**
   * Each page is converted on its own and added as one element, so the result has one entry per
   * request rather than a flattened list. With a page size of 100 and an adapter that reports a
   * next page twice, three requests run and the collection holds three converted values.
   */
  public <D extends Operation.Data, T, V extends Operation.Variables, O> Collection<O> executeAndConvertAllPagesAfter(int pageSize,
                                                                                                                     PagingAdapter<D, T, V> pagingAdapter,
                                                                                                                     GraphqlClient.Converter<T, O> converter,
                                                                                                                     String startCursor) {
    List<O> allPagesResult = new ArrayList<>();

    boolean hasNextPage;
    String currentCursor = startCursor;
    // A do-while, so at least one request is sent even when startCursor is null. The loop ends
    // only when the adapter reports no next page from the last page's data.
    do {
      Query<D, T, V> currentPageQuery = pagingAdapter.getAfterCursorQuery(currentCursor, pageSize);
      // Calls executeQuery directly rather than executeAndConvert, so no GraphqlQueryOptions apply
      // here: top-level errors never throw and only reach the converter as its second argument.
      Response<T> result = graphqlClient.executeQuery(currentPageQuery);
      T currentPageData = result.getData();
      List<oblelix.com.apollographql.apollo.api.Error> topLevelErrors = result.getErrors();
      O currentPageResult = converter.convert(currentPageData, topLevelErrors);
      allPagesResult.add(currentPageResult);
      hasNextPage = pagingAdapter.hasNextPage(currentPageData);
      currentCursor = pagingAdapter.getEndCursor(currentPageData);
    } while (hasNextPage);

    return allPagesResult;
  }

  public <D extends Operation.Data, T, V extends Operation.Variables, O> Page<O> getSinglePage(int pageSize,
                                                                                                                PagingAdapter<D, T, V> pagingAdapter,
                                                                                                                GraphqlClient.Converter<T, O> converter,
                                                                                                                String startCursor) {

    // Same steps as one pass of the loop above, without looking at hasNextPage; the caller decides
    // whether to ask again with the returned end cursor.
    Query<D, T, V> currentPageQuery = pagingAdapter.getAfterCursorQuery(startCursor, pageSize);
    Response<T> result = graphqlClient.executeQuery(currentPageQuery);
    T currentPageData = result.getData();
    List<oblelix.com.apollographql.apollo.api.Error> topLevelErrors = result.getErrors();
    O currentPageResult = converter.convert(currentPageData, topLevelErrors);
    String endCursor = pagingAdapter.getEndCursor(currentPageData);
    return new Page<>(currentPageResult, endCursor);
  }

  public void setObsolete(boolean obsolete) {
    this.obsolete = obsolete;
  }

  public boolean isObsolete() {
    return obsolete;
  }

  public String getToken() {
    return token;
  }

  public String getUrl() {
    return url;
  }

  public Optional<GitLabIssue> fetchGitLabIssue(GitLabInstanceType gitLabInstanceType, String remoteKey, GitLabClient client) {
    String globalId = "gid://gitlab/Issue/" + remoteKey;

    if (GitLabInstanceType.COMMUNITY.equals(gitLabInstanceType)) {
      return client.getIssueClient().findIssueByGlobalIdCommunity(globalId);
    }

    return client.getIssueClient().findIssueByGlobalIdPremium(globalId);
  }
}
