package org.bravibex.tm.plugin.oblelix.service.reporting.scheduling;

import jakarta.inject.Named;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.oblelix.service.reporting.ObsoleteNoteMarker;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.GitLabNoteBatchOrchestrator;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;

/**
 * This service is in charge of collecting, upon report creation, {@link NoteProcessInfo} instances, which are wrappers for
 * all info needed to process a GitLab note creation or update.
 * The service then processes them. If some notes still need processing afterwards, a new attempt is scheduled
 * after a fixed delay, until every collected note has been processed.
 */

@Component
public class GitLabReportingScheduler {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabReportingScheduler.class);
	private static final Duration NEW_ATTEMPT_DELAY = Duration.ofSeconds(60);

	private final GitLabNoteBatchOrchestrator orchestrator;
	private final TaskScheduler taskScheduler;
	private final ObsoleteNoteMarker obsoleteNoteMarker;
	private final PluginRequirementDao pluginRequirementDao;

	/**
	 * For each GitLab client, stores {@link NoteProcessInfo} that need processing.
	 */
	private final ConcurrentMap<GitLabClient, Set<NoteProcessInfo>> collectedInfos;

	/**
	 * For each GitLab client, stores {@link NoteProcessInfo} that have already been processed.
	 */
	private final ConcurrentMap<GitLabClient, Set<NoteProcessInfo>> processedInfos;

	// internal state
	private volatile boolean running = false;

	public GitLabReportingScheduler(GitLabNoteBatchOrchestrator orchestrator,
									@Named("bravibex.tm.service.ThreadPoolTaskScheduler") TaskScheduler taskScheduler,
									ObsoleteNoteMarker obsoleteNoteMarker, PluginRequirementDao pluginRequirementDao) {
		this.orchestrator = orchestrator;
		this.taskScheduler = taskScheduler;
		this.obsoleteNoteMarker = obsoleteNoteMarker;
		this.pluginRequirementDao = pluginRequirementDao;
		this.collectedInfos = new ConcurrentHashMap<>();
		this.processedInfos = new ConcurrentHashMap<>();
	}

	/**
	 * This method is called to collect {@link NoteProcessInfo} instances, with a {@link GitLabClient} as a map key.<br/>
	 * If no processing is running, it is started. Notes that remain unprocessed are retried later by the task scheduler.
	 * The completion of this method doesn't guarantee that the contributed instances have been processed successfully.
	 * This method doesn't discriminate between {@link NoteProcessInfo} instances that require a note creation of those which involves
	 * a note update.
	 *
	 * @param noteProcessInfosByClient the collected {@link NoteProcessInfo} by {@link GitLabClient}
	 */
	public synchronized void collectNoteProcessInfos(Map<GitLabClient, Set<NoteProcessInfo>> noteProcessInfosByClient) {
		noteProcessInfosByClient.forEach((gitLabClient, infosToCollect) -> {
			// getOrDefault hands back the live set when one exists, so the removal and addition
			// below change the stored set directly; the put only matters for a client seen for the
			// first time.
			Set<NoteProcessInfo> infoForThisClient = collectedInfos.getOrDefault(gitLabClient, new HashSet<>());
			infosToCollect.forEach(infoToCollect -> {
				// At most one pending info per issue: a newly collected info replaces any earlier
				// one with the same issue global id, so only the latest one is sent.
				Optional<NoteProcessInfo> infoToBeReplaced = infoForThisClient.stream()
					.filter(collectedInfo -> infoToCollect.issueGlobalId.equals(collectedInfo.issueGlobalId))
					.findAny();
				infoToBeReplaced.ifPresent(infoForThisClient::remove);
				infoForThisClient.add(infoToCollect);
			});
			collectedInfos.put(gitLabClient, infoForThisClient);
		});

		// delete info that is both alreadyProcessed and newly collected
		processedInfos.forEach((client, processedInfosForClient) -> {
			if (collectedInfos.containsKey(client)) {
				collectedInfos.get(client).removeAll(processedInfosForClient);
			}
		});

		processedInfos.clear();

		// Starts processing on the calling thread while this lock is held; when a run is already
		// underway, the scheduled retry picks up the new infos.
		if (!running) {
			startProcess();
		}
	}

	public boolean isRunning() {
		return running;
	}

	private void startProcess() {
		this.doProcess();
	}

	/**
	 * Runs both for the first attempt and for every scheduled retry. It keeps rescheduling itself
	 * every 60 seconds until hasInfosToProcess is false, so an info that keeps failing causes
	 * retries without end.
	 */
	private synchronized void doProcess() {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Start GitLab note processing.");
		}
		this.running = true;
		// Pending work for obsolete clients is dropped before processing, so those clients are
		// never called again.
		forgetInfoForObsoleteClients();
		try {
			processInfos();

			if (hasInfosToProcess()) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("There are still notes to process. A new attempt will be made in %d seconds.".formatted(NEW_ATTEMPT_DELAY.getSeconds()));
				}
				this.taskScheduler.schedule(this::doProcess, Instant.now().plus(NEW_ATTEMPT_DELAY));
			} else {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Finished processing GitLab notes.");
				}
				this.running = false;
			}
		} catch (Exception ex) {
			this.running = false;
			throw ex;
		}
	}

	private void forgetInfoForObsoleteClients() {
		this.collectedInfos.keySet().removeIf(GitLabClient::isObsolete);
	}

	private void processInfos() {
		// Works on snapshot copies of the maps; results are merged back into processedInfos only
		// after every client has been handled.
		Map<GitLabClient, Set<NoteProcessInfo>> collectedInfosCopy = new HashMap<>(collectedInfos);
		Map<GitLabClient, Set<NoteProcessInfo>> processedInfosCopy = new HashMap<>(processedInfos);

		collectedInfosCopy.forEach((gitLabClient, noteProcessInfos) -> {
			Set<NoteProcessInfo> alreadyProcessed = processedInfosCopy.getOrDefault(gitLabClient, new HashSet<>());
			// only process notes that haven't been processed yet
			Set<NoteProcessInfo> toProcess = noteProcessInfos.stream()
				.filter( npi -> !alreadyProcessed.contains(npi))
				.collect(Collectors.toSet());

			LOGGER.trace("Processing batch of %d notes for client %s.".formatted(toProcess.size(), gitLabClient));
			GitLabNoteBatchOrchestrator.BatchProcessResult batchProcessResult = orchestrator.processNotes(gitLabClient, new ArrayList<>(toProcess));
			// Success is judged over every collected info, including ones already processed in an
			// earlier attempt; those carry no errors in this result and so count as successes
			// again.
			Set<NoteProcessInfo> processedWithSuccess = noteProcessInfos.stream().filter(info -> !hasError(info, batchProcessResult)).collect(Collectors.toSet());
			// updates PluginRequirement records
			updateTrackedNotes(processedWithSuccess, batchProcessResult);
			LOGGER.trace("Processed %d notes with success for client %s.".formatted(processedWithSuccess.size(), gitLabClient));
			// mark notes as obsolete
			if (!batchProcessResult.notesToMarkAsObsolete().isEmpty()) {
				LOGGER.trace("Marking {} notes as obsolete.", batchProcessResult.notesToMarkAsObsolete().size());
				batchProcessResult.notesToMarkAsObsolete().forEach(noteProcessInfo -> obsoleteNoteMarker.markAsObsolete(
					gitLabClient,
					noteProcessInfo.issueGlobalId,
					noteProcessInfo.existingNoteGlobalId,
					batchProcessResult.batchCreationResult().getNewNoteUrl(noteProcessInfo.issueGlobalId)
				));
			}

			// The set taken from processedInfosCopy can be a fresh empty default that was never
			// stored, so it is put into the map explicitly before successes are added.
			if (!processedInfosCopy.containsKey(gitLabClient)) {
				processedInfosCopy.put(gitLabClient, new HashSet<>());
			}
			processedInfosCopy.get(gitLabClient).addAll(processedWithSuccess);
		});

		processedInfosCopy.forEach((client, infos) -> {
			Set<NoteProcessInfo> infosForThisClient = processedInfos.getOrDefault(client, new HashSet<>());
			infosForThisClient.addAll(infos);
			processedInfos.put(client, infosForThisClient);
		});
	}

	/**
	 * A note created in this batch takes precedence over an updated note; when neither id is
	 * found, the requirement records are left as they are.
	 */
	private void updateTrackedNotes(Set<NoteProcessInfo> processedWithSuccess, GitLabNoteBatchOrchestrator.BatchProcessResult batchProcessResult) {
		processedWithSuccess.forEach(noteProcessInfo -> {
			Set<Long> requirementIds = noteProcessInfo.requirementIds;
			String noteId = batchProcessResult.batchCreationResult().getNewNoteId(noteProcessInfo.issueGlobalId);
			if (noteId == null) {
				// no note was created, so look for a successfully updated note instead
				noteId = batchProcessResult.batchUpdateResult().getSuccessfullyUpdatedNoteId(noteProcessInfo.issueGlobalId);
			}
			if (noteId != null) {
				pluginRequirementDao.updateTrackedNoteId(requirementIds, noteId);
			}
		});
	}

	/**
	 * Compares counts rather than contents: a client still needs work while it has fewer processed
	 * infos than collected ones, or no processed entry at all.
	 */
	private boolean hasInfosToProcess() {
		for (Map.Entry<GitLabClient, Set<NoteProcessInfo>> entry : collectedInfos.entrySet()) {
			GitLabClient client = entry.getKey();
			Set<NoteProcessInfo> collectedInfosForClient = entry.getValue();
			if (!processedInfos.containsKey(client)) {
				return true;
			} else if (processedInfos.get(client).size() < collectedInfosForClient.size()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any creation error fails the info. An update error fails it only when the issue did not fall
	 * back to creating a new note, since that creation is checked separately.
	 */
	private boolean hasError(NoteProcessInfo info, GitLabNoteBatchOrchestrator.BatchProcessResult batchProcessResult) {
		boolean hasCreateError = !batchProcessResult.batchCreationResult().getErrors(info.issueGlobalId).isEmpty();
		if (hasCreateError) {
			return true;
		}
		boolean hasUpdateError = batchProcessResult.batchUpdateResult().getErrorsByIssueId().containsKey(info.issueGlobalId);
		if (hasUpdateError) {
			// the update might have failed but a fallback to create was triggered
			return !batchProcessResult.batchUpdateResult().getFallbackToCreateIssueIds().contains(info.issueGlobalId);
		}
		return false;
	}
}
