/*
 * Creates notes on seven issues with one GraphQL round trip and reports what happened to each
 * issue. processBatch guards the list length, copies each element's issueGlobalId and noteBody
 * into the matching numbered slot of the mutation, and hands the mutation to the client together
 * with a converter. The converter walks aliases m_0 through m_6 and, for every non-null one,
 * builds a NoteCreationResult keyed by the issue id at that same position. Position in the list is
 * the only link between a request slot and its response alias.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GraphqlQueryOptions;
import org.bravibex.tm.plugin.oblelix.graphql.generated.BatchCreateIssueNotes7Mutation;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

public class IssueNoteBatchCreator7 implements IssueNoteBatchCreator {
  /**
   * The value 7 ties this creator to a mutation that takes exactly seven id/body pairs;
   * processBatch uses it as the required list length.
   */
  @Override
  public int getHandledBatchSize() {
    return 7;
  }

  /**
   * The client and the batch are supplied by the caller, and the batch is read but not modified.
   * The returned HashMap is built fresh on each call, keyed by issueGlobalId.
   */
  @Override
  public Map<String, NoteCreationResult> processBatch(GitLabClient client, List<NoteProcessInfo> batch){
    // The size must match exactly: fewer than seven would break a get call, and more than seven
    // would leave the extra notes unsent while the caller might assume they were handled.
    if (batch.size() != getHandledBatchSize()) {
      throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
    }

    // Index i feeds both idi and bodyi. Moving a pair to another index would still compile but
    // would pair results with the wrong issue in the converter.
    BatchCreateIssueNotes7Mutation mutation = BatchCreateIssueNotes7Mutation.builder()
      .id0(batch.get(0).issueGlobalId)
      .body0(batch.get(0).noteBody)
      .id1(batch.get(1).issueGlobalId)
      .body1(batch.get(1).noteBody)
      .id2(batch.get(2).issueGlobalId)
      .body2(batch.get(2).noteBody)
      .id3(batch.get(3).issueGlobalId)
      .body3(batch.get(3).noteBody)
      .id4(batch.get(4).issueGlobalId)
      .body4(batch.get(4).noteBody)
      .id5(batch.get(5).issueGlobalId)
      .body5(batch.get(5).noteBody)
      .id6(batch.get(6).issueGlobalId)
      .body6(batch.get(6).noteBody)
      .build();

    // The client runs the mutation and applies the lambda to the decoded data. The options request
    // that top-level errors be thrown, so the lambda only deals with per-alias payloads.
    return client.executeAndConvert(
      mutation,
      (data, rawTopLevelErrors) -> {
        // The map starts empty and only gains entries for non-null aliases. If every alias is
        // null, the caller receives an empty map rather than null.
        Map<String, NoteCreationResult> results = new HashMap<>();
        // For alias m_0, the result holds the note id as a String, the note url, and the errors
        // list. Missing pieces fall back to null, null and an empty list respectively. For
        // example, a note with id 42 and no errors becomes ("42", its url, []).
        if (data.m_0() != null) {
          results.put(
            batch.get(0).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_0()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_0()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_0()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        if (data.m_1() != null) {
          results.put(
            batch.get(1).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_1()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_1()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_1()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        if (data.m_2() != null) {
          results.put(
            batch.get(2).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_2()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_2()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_2()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        if (data.m_3() != null) {
          results.put(
            batch.get(3).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_3()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_3()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_3()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        if (data.m_4() != null) {
          results.put(
            batch.get(4).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_4()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_4()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_4()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        if (data.m_5() != null) {
          results.put(
            batch.get(5).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_5()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_5()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_5()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        // As with the earlier aliases, a repeated issue id in the batch means this later put
        // replaces the earlier entry, so seven requests can yield fewer than seven keys.
        if (data.m_6() != null) {
          results.put(
            batch.get(6).issueGlobalId,
            new NoteCreationResult(
              Optional.ofNullable(data.m_6()).map(m -> m.note()).map(note -> note.id()).map(Object::toString).orElse(null),
              Optional.ofNullable(data.m_6()).map(m -> m.note()).map(note -> note.url()).orElse(null),
              Optional.ofNullable(data.m_6()).map(m -> m.errors()).orElse(Collections.emptyList())
            )
          );
        }
        return results;
      },
      GraphqlQueryOptions.defaultOptions().throwTopLevelErrors(true)
    );
  }
}
