package org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlTopLevelErrorsException;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.BaseBatchProcessingOrchestrator;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

/**
 * This is the final layer of processing for the batch of GraphQL query for note creations.
 * This orchestrator is able to delegate note creation to a registered {@link IssueNoteBatchCreator} which will determine
 * the optimal way to process batches.
 */
public class IssueNoteBatchCreationOrchestrator extends BaseBatchProcessingOrchestrator<IssueNoteBatchCreator> {
	private static final Logger LOGGER = LoggerFactory.getLogger(IssueNoteBatchCreationOrchestrator.class);
	/**
	 * Instance state shared across batches of one createNotes call; since the orchestrator is held
	 * as a field, concurrent calls would share it.
	 */
	private boolean shouldInterruptProcess = false;

	public IssueNoteBatchCreationOrchestrator() {
		super(IssueNoteBatchCreatorRegistry.BATCH_CREATORS);
	}

	/**
	 * Method to define batch note creation
	 * @param client the client to process queries
	 * @param notesToCreate a creation list of notes to setup for creation
	 * @return a {@link BatchCreationResult} containing note creation results
	 */
	public BatchCreationResult createNotes(GitLabClient client, List<NoteProcessInfo> notesToCreate) {
		// Reset so an interruption from an earlier call does not abort every batch of this one.
		shouldInterruptProcess = false;
		Map<String, NoteCreationResult> resultByIssueId = new HashMap<>();
		processBatches(notesToCreate, (processingUnit, batch) -> doProcessBatch(client, resultByIssueId, processingUnit, batch));
		return new BatchCreationResult(resultByIssueId);
	}

	private void doProcessBatch(GitLabClient client, Map<String, NoteCreationResult> resultByIssueId, IssueNoteBatchCreator processingUnit, List<NoteProcessInfo> batch) {
		if (shouldInterruptProcess) {
			// Once interrupted, remaining batches are not sent; each of their issues gets an error
			// result instead, so none are silently missing.
			batch.forEach(item -> resultByIssueId.put(item.issueGlobalId, NoteCreationResult.error("Batch aborted because of previous errors.")));
			// Short-circuit if a warning asked to interrupt due to usage limits
			return;
		}

		Date startTime = new Date();

		try {
			LOGGER.debug("Processing batch of {} note creations", batch.size());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("About to process batch with: {}", batch.stream().limit(5).map(NoteProcessInfo::prettyPrint).collect(Collectors.joining(", ")));
			}
			Map<String, NoteCreationResult> batchResult = processingUnit.processBatch(client, batch);
			// Results are keyed by issue id, so two notes for the same issue overwrite each
			// other's result.
			resultByIssueId.putAll(batchResult);
			boolean hasErrors = batchResult.values().stream().anyMatch(result -> result != null && !result.errors().isEmpty());

			if (hasErrors && LOGGER.isErrorEnabled()) {
				LOGGER.error(
					"Encountered errors while creating GitLab note batches :%n%s".formatted(
						batchResult.values().stream().flatMap(result -> result.errors().stream()).collect(Collectors.joining("\n"))
					)
				);
			}
			// Logs the unit's batch size, not the number of notes actually created.
			LOGGER.debug("Created {} notes", processingUnit.getHandledBatchSize());
		} catch (GraphqlTopLevelErrorsException topLevelErrorsException) {
			LOGGER.error(topLevelErrorsException.getMessage(), topLevelErrorsException);
			topLevelErrorsException.getTopLevelErrors().forEach(topLevelError -> LOGGER.error(topLevelError.getMessage()));
			appendTopLevelErrors(resultByIssueId, batch, topLevelErrorsException);

			// Only top-level errors can trigger interruption; errors inside mutation payloads
			// never stop later batches.
			interruptProcessIfUsageLimitWasReached(topLevelErrorsException.getTopLevelErrors());
		} catch (GraphqlClientException graphqlClientException) {
			LOGGER.error("A graphql error occurred during batch processing", graphqlClientException);
			batch.forEach(item -> resultByIssueId.put(item.issueGlobalId, NoteCreationResult.error(graphqlClientException.getMessage())));
		} finally {
			LOGGER.debug("Batch processing took {} ms", new Date().getTime() - startTime.getTime());
		}
	}

	private void interruptProcessIfUsageLimitWasReached(List<oblelix.com.apollographql.apollo.api.Error> errors) {
		// A message containing "Try again later" is taken as the sign of a rate limit.
		if (errors.stream().anyMatch(error -> error.getMessage().contains("Try again later"))) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("The usage limit for the note creation endpoint was reached. The remaining work will be delayed.");
			}
			shouldInterruptProcess = true;
		}
	}

	/**
	 * This method will use top-level errors response to infer which issue triggered such error. This then helps in the processing of
	 * returned data.
	 * @param resultByIssueId the map to populate from the errors.
	 */
	private void appendTopLevelErrors(Map<String, NoteCreationResult> resultByIssueId, List<NoteProcessInfo> batch, GraphqlTopLevelErrorsException topLevelErrorsException) {
		topLevelErrorsException.getTopLevelErrors().forEach(topLevelError -> {
			Object pathValue = topLevelError.getCustomAttributes().get("path");

			// Errors without a list path cannot be tied to an issue and are only logged.
			if (pathValue instanceof List<?> pathElements) {
				if (pathElements.isEmpty()) {
					return;
				}

				extractQueryIndexFromErrorPath(batch, pathElements).ifPresent(queryIndex -> {
					String issueGlobalId = batch.get(queryIndex).issueGlobalId;
					// computeIfAbsent keeps any result already stored for the issue and appends
					// this message to its errors list.
					resultByIssueId.computeIfAbsent(issueGlobalId, k -> NoteCreationResult.empty()).errors().add(topLevelError.getMessage());
				});
			}
		});
	}

	/**
	 * Only paths to aliased mutations are recognised, e.g. <code>m_0</code> for the first aliased mutation.
	 * @param pathValue the errors path value to process
	 * @return the index in the batch of the query the error originated from, if it can be inferred
	 */
	private Optional<Integer> extractQueryIndexFromErrorPath(List<NoteProcessInfo> batch, List<?> pathValue) {
		// Callers guarantee the path is non-empty, so getFirst does not throw here.
		Object firstPathElement = pathValue.getFirst();
		if (firstPathElement instanceof String pathSegment) {
			String[] pathTokens = pathSegment.split("_");
			if (isPathToAliasedQuery(pathTokens)) {
				// Example: "m_3" gives index 3. A non-numeric suffix such as "m_x" throws
				// NumberFormatException.
				int queryIndex = Integer.parseInt(pathTokens[1]);
				// Indexes outside the batch are ignored rather than matched to an unrelated issue.
				if (queryIndex >= 0 && queryIndex < batch.size()) {
					return Optional.of(queryIndex);
				}
			}
		}

		return Optional.empty();
	}

	private boolean isPathToAliasedQuery(String[] pathTokens) {
		// Exactly two tokens are required, so "m_1_2" or a plain "m" is not treated as an alias.
		if (pathTokens.length == 2 && pathTokens[0].equals("m")) {
			return true;
		}
		return false;
	}

	public record BatchCreationResult(Map<String, NoteCreationResult> resultByIssueId) {

		public List<String> getErrors(String issueGlobalId) {
			return Optional.ofNullable(resultByIssueId.get(issueGlobalId))
				.map(NoteCreationResult::errors)
				.orElse(Collections.emptyList());
		}

		public String getNewNoteUrl(String issueGlobalId) {
			return Optional.ofNullable(resultByIssueId.get(issueGlobalId))
				.map(NoteCreationResult::noteUrl)
				.orElse(null);
		}

		public String getNewNoteId(String issueGlobalId) {
			return Optional.ofNullable(resultByIssueId.get(issueGlobalId))
				.map(NoteCreationResult::noteId)
				.orElse(null);
		}
	}
}
