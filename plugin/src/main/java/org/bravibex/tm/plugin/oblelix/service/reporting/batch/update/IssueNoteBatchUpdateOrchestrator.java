/*
 * Applies note updates to GitLab issues batch by batch and gathers the outcome into one
 * BatchUpdateResult. For each batch, the callback first assumes every issue succeeded, mapping its
 * issue global ID to its existing note ID. It then hands the batch to the processing unit and
 * drops every issue the unit reported. Successes and errors from all batches accumulate in two
 * maps that the callback shares, and the result's fallback list starts empty for callers to fill.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting.batch.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.BaseBatchProcessingOrchestrator;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

import oblelix.org.jetbrains.annotations.NotNull;

public class IssueNoteBatchUpdateOrchestrator extends BaseBatchProcessingOrchestrator<AbstractIssueNoteBatchUpdater> {

	private static final Logger LOGGER = LoggerFactory.getLogger(IssueNoteBatchUpdateOrchestrator.class);

	public IssueNoteBatchUpdateOrchestrator() {
		// The registry's updaters are passed to the base class, and the callback in updateNotes
		// receives one of them with each batch.
		super(IssueNoteBatchUpdaterRegistry.BATCH_UPDATERS);
	}

	public BatchUpdateResult updateNotes(GitLabClient gitLabClient, List<NoteProcessInfo> notesToUpdate) {
		Map<String, List<String>> allErrors = new HashMap<>();
		Map<String, String> allSuccess = new HashMap<>();

		this.processBatches(notesToUpdate, (processingUnit, batch) -> {
			Date startTime = new Date();
			LOGGER.debug("Processing {} notes to update", batch.size());
			// process batch
			Map<String, String> processedWithSuccess = batch.stream().collect(Collectors.toMap(NoteProcessInfo::getIssueGlobalId, note -> note.existingNoteGlobalId));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("About to process batch with: {}", batch.stream().limit(5).map(NoteProcessInfo::prettyPrint).collect(Collectors.joining(", ")));
			}
			Map<String, List<String>> errorsByIssueId = processingUnit.processBatch(gitLabClient, batch);

			// Any key counts as a failure, so an issue with an empty error list is still left out
			// of the successes.
			for (String errorIssueId : errorsByIssueId.keySet()) {
				processedWithSuccess.remove(errorIssueId);
			}
			// If two batches share an issue ID, the later batch's entry replaces the earlier one
			// in either map.
			allErrors.putAll(errorsByIssueId);
			allSuccess.putAll(processedWithSuccess);
			if (errorsByIssueId.values().stream().anyMatch(value -> !value.isEmpty())) {
				LOGGER.error("Encountered errors while updating GitLab note batches:\n{}", prettyPrintErrors(errorsByIssueId));
			}
			LOGGER.debug("Processed {} notes in {} ms", batch.size(), new Date().getTime() - startTime.getTime());
		});
		return new BatchUpdateResult(allErrors, allSuccess);
	}

	@NotNull
	private static String prettyPrintErrors(Map<String, List<String>> errorsByIssueId) {
		int totalErrors = errorsByIssueId.values().stream().mapToInt(List::size).sum();
		Stream<String> formattedErrors = errorsByIssueId.entrySet().stream()
			.map(entry -> entry.getValue().stream().map(error -> "[%s] %s".formatted(entry.getKey(), error)).toList())
			.flatMap(Collection::stream)
			.limit(5);
		// With seven errors, the output is the first five "[issueId] message" lines followed by
		// "... and 2 more errors".
		if (totalErrors > 5) {
			formattedErrors = Stream.concat(formattedErrors, Stream.of("... and %d more errors".formatted(totalErrors - 5)));
		}
		return formattedErrors.collect(Collectors.joining("\n"));
	}

	/**
	 * Result of a batch update process.
	 * Tells which notes couldn't be updated, which notes were updated successfully
	 * and which issues fell back to a note creation.
	 */
	public static final class BatchUpdateResult {
		private final Map<String, List<String>> errorsByIssueId;
		private final Map<String, String> successfullyUpdatedNoteIdByIssueId;
		/**
		 * Filled only through addFallbackToCreate. The getter returns this live list, not a copy.
		 */
		private final List<String> fallbackToCreateIssueIds = new ArrayList<>();

		public BatchUpdateResult(Map<String, List<String>> errorsByIssueId, Map<String, String> successfullyUpdatedNoteIdByIssueId) {
			this.errorsByIssueId = errorsByIssueId;
			this.successfullyUpdatedNoteIdByIssueId = successfullyUpdatedNoteIdByIssueId;
		}

		public Map<String, List<String>> getErrorsByIssueId() {
			return errorsByIssueId;
		}

		public void addFallbackToCreate(String issueId) {
			fallbackToCreateIssueIds.add(issueId);
		}

		public List<String> getFallbackToCreateIssueIds() {
			return fallbackToCreateIssueIds;
		}

		/**
		 * Returns null for an issue that failed or was not in any batch.
		 */
		public String getSuccessfullyUpdatedNoteId(String issueId) {
			return successfullyUpdatedNoteIdByIssueId.get(issueId);
		}
	}
}
