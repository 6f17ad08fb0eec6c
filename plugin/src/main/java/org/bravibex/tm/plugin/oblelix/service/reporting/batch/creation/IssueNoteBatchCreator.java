package org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.BatchProcessingUnit;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

/**
 * This interface is expected to be implemented by classes handling n-sized batches of GitLab discussion note creations.
 */
public interface IssueNoteBatchCreator extends BatchProcessingUnit {

	/**
	 * Implementers of this method should process the provided batch by executing it and return a map associating the global id of the
	 * issue for which a note should be created with the result of the note creation.
	 * @param client the GraphQL client to use to execute the request
	 * @param batch the batch to process
	 * @return the processing result
	 */
	Map<String, NoteCreationResult> processBatch(GitLabClient client, List<NoteProcessInfo> batch);
}
