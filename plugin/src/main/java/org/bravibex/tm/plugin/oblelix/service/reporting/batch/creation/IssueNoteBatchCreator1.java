/*
 * Creates one note per call by sending a single aliased mutation and turning its m_0 result into a
 * NoteCreationResult keyed by the issue global id.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GraphqlQueryOptions;
import org.bravibex.tm.plugin.oblelix.graphql.generated.BatchCreateIssueNotes1Mutation;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

/**
 * This batch creator processes only 1 note creation query at a time.
 */
public class IssueNoteBatchCreator1 implements IssueNoteBatchCreator {
	@Override
	public int getHandledBatchSize() {
		return 1;
	}

	@Override
	public Map<String, NoteCreationResult> processBatch(GitLabClient client, List<NoteProcessInfo> batch) {
		// The base orchestrator only hands over sublists of exactly this size, so any other size
		// means misuse and is rejected before a request is made.
		if(batch.size() != getHandledBatchSize()) {
			throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
		}

		BatchCreateIssueNotes1Mutation mutation = BatchCreateIssueNotes1Mutation.builder()
			.id0(batch.get(0).issueGlobalId)
			.body0(batch.get(0).noteBody)
			.build();

		return client.executeAndConvert(
			mutation,
			(data, rawTopLevelErrors) -> {
				Map<String, NoteCreationResult> results = new HashMap<>();

				// When m_0 is null the map stays empty, so later result lookups for the issue give
				// no errors and a null id and url. Otherwise a missing note yields a null id and
				// url, and missing errors an empty list.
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
				return results;
			},
			GraphqlQueryOptions.defaultOptions().throwTopLevelErrors(true)
		);
	}
}
