/*
 * Base for units that send a batch of GitLab note updates and return failures as error messages
 * keyed by issue global ID. The shared helper links each GraphQL top-level error to a batch entry
 * by reading the mutation alias "m_<index>" from the error's path and using that index into the
 * batch list. For this to work, batch order must match the order in which the aliases were
 * numbered. Errors that cannot be linked are only logged, together with the batch's issue IDs
 * joined by commas.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting.batch.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.BatchProcessingUnit;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

import oblelix.com.apollographql.apollo.api.Error;

public abstract class AbstractIssueNoteBatchUpdater implements BatchProcessingUnit {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIssueNoteBatchUpdater.class);
	/**
	 * The caller treats every issue ID present as a key in the returned map as failed, even when
	 * its message list is empty.
	 */
	abstract Map<String, List<String>> processBatch(GitLabClient gitLabClient, List<NoteProcessInfo> noteProcessInfos);


	protected static void extractTopLevelErrors(List<NoteProcessInfo> batch, List<Error> rawTopLevelErrors, Map<String, List<String>> errorsByIssueId) {
		// Let's extract the GraphQL errors. They come in the following format:
		// [
		//  {
		//    "message": "Could not update notes",
		//    "path": [
		//      "m_0"
		//    ]
		//  },
		//  {
		//    "message": "Could not update notes",
		//    "path": [
		//      "m_2"
		//    ]
		//  }
		// ]
		// where path contains the alias of the mutation, which is basically "m_{{index_in_mutations}}"
		if (rawTopLevelErrors == null) {
			return;
		}
		for (Error topLevelError : rawTopLevelErrors) {
			Object path = topLevelError.getCustomAttributes().get("path");
			Integer mutationIndex = getMutationIndex(path);
			// An index outside the batch, such as "m_7" in a batch of five, is logged instead of
			// being used as an index. Several errors for one alias add to the same list.
			if (mutationIndex != null && mutationIndex >= 0 && mutationIndex < batch.size()) {
				errorsByIssueId
					.computeIfAbsent(batch.get(mutationIndex).issueGlobalId, k -> new ArrayList<>())
					.add(topLevelError.getMessage());
			} else {
				LOGGER.error("Unhandled top-level GraphQL error.\nBatch issue IDs: {}:\nError message: {}", extractIssueIdsFromBatch(batch), topLevelError.getMessage());
			}
		}
	}

	/**
	 * Reads the first path element: "m_2" splits into "m" and "2" and yields 2. "m_1_2" gives
	 * three tokens and yields null, as do a non-list path and a non-string alias.
	 */
	private static Integer getMutationIndex(Object path) {
		if (path instanceof List<?> pathList) {
			Object mutationAlias = pathList.getFirst();
			if (mutationAlias instanceof String mutationAliasString) {
				if (mutationAliasString.startsWith("m_")) {
					String[] pathTokens = mutationAliasString.split("_");
					if (pathTokens.length == 2) {
						return Integer.parseInt(pathTokens[1]);
					}
				}
			}
		}
		return null;
	}

	private static String extractIssueIdsFromBatch(List<NoteProcessInfo> batch) {
		return batch.stream().map(info -> info.issueGlobalId).collect(Collectors.joining(","));
	}
}
