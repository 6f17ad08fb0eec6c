/*
 * Reads and writes GitLab issue notes through the GitLabClient inherited from
 * AbstractGitLabClient. One method fetches a single page of notes for an issue, and the other
 * posts a reply into an existing discussion. The two private helpers map the GraphQL node types
 * into GitLabNote values.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.plugin.oblelix.adapter.pagingadapter.GetIssueNotesPagingAdapter;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.graphql.generated.CreateDiscussionNoteMutation;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetIssueNotesQuery;

import oblelix.org.jetbrains.annotations.NotNull;

public class GitLabNoteClient extends AbstractGitLabClient {

  public GitLabNoteClient(GitLabClient baseClient) {
    super(baseClient);
  }

  /**
   * Fetches one page of up to 100 notes after startCursor; callers page by passing the returned
   * endCursor back. If the data, issue, notes or nodes level is missing, the result is an empty
   * list rather than null.
   */
  public GitLabClient.Page<List<GitLabNote>> getIssueNotesPage(String issueGlobalId, String startCursor) {
    GetIssueNotesQuery.Builder queryBuilder = GetIssueNotesQuery.builder();
    queryBuilder.id(issueGlobalId);
    GetIssueNotesPagingAdapter pagingAdapter = new GetIssueNotesPagingAdapter(queryBuilder);
    return gitLabClient.getSinglePage(
      100,
      pagingAdapter,
      (res, topLevelErrors) -> Optional.ofNullable(res)
                                       .map(GetIssueNotesQuery.Data::issue)
                                       .map(GetIssueNotesQuery.Issue::notes)
                                       .map(GetIssueNotesQuery.Notes::nodes)
                                       .map(nodes -> nodes.stream().map(this::asNote).collect(Collectors.toList()))
                                       .orElse(Collections.emptyList()),
      startCursor

    );
  }

  /**
   * Keeps the body and the adminNote permission. The discussion id is null when the node has no
   * discussion, and otherwise its string form.
   */
  private GitLabNote asNote(GetIssueNotesQuery.Node node) {
    return new GitLabNote(node.id().toString(), node.url(), node.body(), new GitLabNote.UserPermissions(node.userPermissions().adminNote()),
      Optional.ofNullable(node.discussion())
              .map(GetIssueNotesQuery.Discussion::id)
              .map(String::valueOf)
              .orElse(null));
  }

  /**
   * Sends the mutation with default options. The converted note is not returned, so the caller
   * learns of failure only through exceptions thrown by the client.
   */
  public void createDiscussionNote(String issueId, String discussionId, String noteBody) {
    CreateDiscussionNoteMutation.Builder mutationBuilder = CreateDiscussionNoteMutation.builder();
    mutationBuilder.discussionId(discussionId);
    mutationBuilder.body(noteBody);
    mutationBuilder.id(issueId);
    gitLabClient.executeAndConvert(mutationBuilder.build(), (res, topLevelErrors) -> Optional.ofNullable(res)
                                                                                            .map(CreateDiscussionNoteMutation.Data::createNote)
                                                                                            .map(CreateDiscussionNoteMutation.CreateNote::note)
                                                                                            .map(this::asDiscussionNote)
                                                                                            .orElse(null));
  }

  /**
   * The mutation result supplies only the id and URL; body, permissions and discussion id are left
   * null.
   */
  private GitLabNote asDiscussionNote(CreateDiscussionNoteMutation.@NotNull Note note) {
    return new GitLabNote(note.id().toString(), note.url(), null, null, null);
  }

}
