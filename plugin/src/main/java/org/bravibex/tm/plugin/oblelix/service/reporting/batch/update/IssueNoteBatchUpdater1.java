package org.bravibex.tm.plugin.oblelix.service.reporting.batch.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GraphqlQueryOptions;
import org.bravibex.tm.plugin.oblelix.graphql.generated.BatchUpdateIssueNotes1Mutation;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

/**
 * This batch updater processes only 1 note update query at a time.
 */
public class IssueNoteBatchUpdater1 extends AbstractIssueNoteBatchUpdater {
	@Override
	public int getHandledBatchSize() {
		return 1;
	}

	/**
	 * Replaces the body of the existing note. Top-level errors are not thrown: they are attributed to
	 * the issue through their "m_0" path, like the errors of the mutation payload.
	 *
	 * @throws IllegalStateException if the batch does not hold exactly one element
	 */
	@Override
	Map<String, List<String>> processBatch(GitLabClient gitLabClient, List<NoteProcessInfo> batch) {
		if (batch.size() != getHandledBatchSize()) {
			throw new IllegalStateException("Provided batch size doesn't match handled batch size.");
		}

		BatchUpdateIssueNotes1Mutation mutation = BatchUpdateIssueNotes1Mutation.builder()
			.id0(batch.get(0).existingNoteGlobalId)
			.body0(batch.get(0).noteBody)
			.build();

		return gitLabClient.executeAndConvert(
			mutation,
			(data, rawTopLevelErrors) -> {
				Map<String, List<String>> errorsByIssueId = new HashMap<>();
				// data can be null when the request fails as a whole. The chain then yields no
				// payload errors, and only top-level errors are reported.
				List<String> payloadErrors = Optional.ofNullable(data)
					.map(BatchUpdateIssueNotes1Mutation.Data::m_0)
					.map(BatchUpdateIssueNotes1Mutation.M_0::errors)
					.orElse(List.of());
				if (!payloadErrors.isEmpty()) {
					// Copied into a mutable list so that extractTopLevelErrors can append
					// top-level messages to the same entry.
					errorsByIssueId.put(batch.get(0).issueGlobalId, new ArrayList<>(payloadErrors));
				}
				// Runs after the payload errors, so for the same issue top-level messages come
				// after the payload ones.
				extractTopLevelErrors(batch, rawTopLevelErrors, errorsByIssueId);
				return errorsByIssueId;
			},
			GraphqlQueryOptions.defaultOptions()
		);
	}
}
