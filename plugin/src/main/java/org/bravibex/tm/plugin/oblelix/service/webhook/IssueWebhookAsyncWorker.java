/*
 * Processes one batch of GitLab issue webhook events inside a single transaction. It first updates
 * existing requirements, then creates new ones. For each event, the issue is re-imported into
 * every synchronisation that already holds it in the current perimeter. Active synchronisations
 * that do not hold the issue yet, and whose perimeter prefixes the issue's project path, are
 * gathered as creation candidates. After all updates, each candidate synchronisation's perimeter
 * is fetched once, and a requirement is created for each candidate issue found in it. A
 * WebhookBatchSink shared by these steps collects results, candidates and a GraphQL-failure flag,
 * and hands each failed event to the caller's requeue callback.
 */
package org.bravibex.tm.plugin.oblelix.service.webhook;

import jakarta.inject.Provider;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.oblelix.service.GitLabPerimeterService;
import org.bravibex.tm.plugin.oblelix.service.RequirementImporter;
import org.bravibex.tm.plugin.oblelix.service.TechnicalUserHelper;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;

@EnableAsync
@Component
public class IssueWebhookAsyncWorker {

	/**
	 * Declares the kind of operation (update or creation) being performed. The logContext
	 * will be used in logging messages.
	 */
	private enum WebhookOperation {

		UPDATE("while updating requirement"),
		CREATE("while creating requirement");

		private final String logContext;

		WebhookOperation(String logContext) {
			this.logContext = logContext;
		}
	}

	/**
	 * Collects perimeter-match candidates for requirement creation.
	 * The {@code eventInfos} list starts empty; eligibility is determined later by
	 * checking whether the issue's GlobalId appears in the fetched perimeter IDs.
	 */
	private record CandidateCreation(GitLabRemoteSynchronisation sync, List<IssueWebhookEventInfo> eventInfos) {
		/**
		 * Starts with a mutable ArrayList so that recordCandidateCreation can append further
		 * events for the same synchronisation.
		 */
		CandidateCreation(GitLabRemoteSynchronisation sync) {
			this(sync, new ArrayList<>());
		}
	}

	/**
	 * Outcome of processing one event against one synchronisation. Any status other than CREATED
	 * or UPDATED makes logResults log every result individually.
	 */
	private enum AsyncProcessStatus {
		CREATED,
		UPDATED,
		REMOTE_ISSUE_NOT_FOUND,
		PROJECT_MISMATCH,
		URL_MISMATCH,
		TRANSIENT_FAILURE;

		/**
		 * Success = the requirement was created or updated.
		 */
		public boolean isSuccess(){
			return this == CREATED || this == UPDATED;
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(IssueWebhookAsyncWorker.class);

	private final PluginRequirementDao pluginRequirementDao;
	private final Provider<RequirementImporter> requirementImporterProvider;
	private final GitLabClientProvider gitLabClientProvider;
	private final GitLabPerimeterService gitLabPerimeterService;
	private final RequirementSyncExtenderDao requirementSyncExtenderDao;

	/**
	 * Injected by field rather than by the constructor. It is used only to load the
	 * RemoteSynchronisation by id in importRemoteIssue.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	public IssueWebhookAsyncWorker(PluginRequirementDao pluginRequirementDao, Provider<RequirementImporter> requirementImporterProvider,
	                               GitLabClientProvider gitLabClientProvider, GitLabPerimeterService gitLabPerimeterService,
	                               RequirementSyncExtenderDao requirementSyncExtenderDao) {
		this.pluginRequirementDao = pluginRequirementDao;
		this.requirementImporterProvider = requirementImporterProvider;
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
	}

	/**
	 * Process a full batch of webhook events in a single transaction.
	 * Accumulates results, processes requirement creations for unaffected syncs,
	 * signals the caller (via {@code done} callback) whether transient GraphQL failures
	 * occurred, notifies the caller to requeue each failed event, and logs results.
	 */
	@Transactional
	public void processQueue(
		List<IssueWebhookEventInfo> events,
		Consumer<Boolean> done,
		Consumer<IssueWebhookEventInfo> requeue
	) {
		// The sink is built before the try block so that the finally block can still report the
		// failure flag and results if an unchecked exception escapes the processing steps.
		WebhookBatchSink sink = new WebhookBatchSink(requeue);
		try {
			TechnicalUserHelper.performSquashAuthentication();
			processRequirementUpdates(events, sink);
			// Creations must run after the update loop, because that loop is what fills the sink's
			// candidate map.
			processRequirementCreations(sink);
		} finally {
			// Runs even when a non-GraphQL exception propagates. In that case done receives the
			// flag accumulated so far, and the exception still leaves the method afterwards. The
			// done callback is called before logging.
			done.accept(sink.hadTransientFailure());
			logResults(sink.results());
		}
	}

	private void processRequirementUpdates(List<IssueWebhookEventInfo> events, WebhookBatchSink sink) {
		// Fetched once per batch and reused for every event, rather than queried per event.
		List<Long> activeSyncIds = pluginRequirementDao.findActiveGitLabRemoteSyncIds();
		for (IssueWebhookEventInfo eventInfo : events) {
			// These are all synchronisations that already hold a requirement for this issue id,
			// whatever their perimeter status.
			List<PluginRequirementDao.ParentSynchronisation> parentSynchronisations = pluginRequirementDao.findParentSynchronisations(eventInfo.issueId);
			// Only IN_CURRENT_PERIMETER links are updated, matched by the enum's name string.
			// Links with any other status are not updated, and they are also excluded from
			// creation because findCandidateSynchronisationsForNewRequirement removes every parent
			// synchronisation id.
			List<Long> impactedSynchronisationIds = parentSynchronisations.stream()
				.filter(ps -> Objects.equals(ps.remoteReqPerimeterStatus, RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER.name()))
				.map(ps -> ps.remoteSynchronisationId)
				.collect(Collectors.toList());
			traceImpactedSynchronisationCount(impactedSynchronisationIds, eventInfo);
			for (Long synchronisationId : impactedSynchronisationIds) {
				// Each synchronisation is processed independently, so a GraphQL failure on one
				// does not stop the others. If the event fails on two synchronisations, it is
				// requeued twice.
				runOrRecordTransientFailure(eventInfo, synchronisationId, sink, WebhookOperation.UPDATE,
					() -> importRemoteIssue(eventInfo, synchronisationId, WebhookOperation.UPDATE));
			}
			// Candidates are grouped per synchronisation id in the sink, so the perimeter fetch
			// later happens once per synchronisation instead of once per event.
			findCandidateSynchronisationsForNewRequirement(eventInfo, parentSynchronisations, activeSyncIds)
				.forEach(sync -> sink.recordCandidateCreation(sync, eventInfo));
		}
	}

	private void traceImpactedSynchronisationCount(List<Long> impactedSynchronisationIds, IssueWebhookEventInfo eventInfo) {
		// The level check skips building the formatted messages when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			if (impactedSynchronisationIds.isEmpty()) {
				LOGGER.trace("Received webhook event for untracked issue (%s).".formatted(eventInfo.issueUrl));
			} else {
				LOGGER.trace("Found %d impacted synchronisations for issue (%s).".formatted(impactedSynchronisationIds.size(), eventInfo.issueUrl));
			}
		}
	}

	private void processRequirementCreations(WebhookBatchSink sink) {
		sink.candidateCreations()
			.forEach(candidate -> processCandidateCreationsForSync(candidate.sync(), candidate.eventInfos(), sink));
	}

	private void processCandidateCreationsForSync(
		GitLabRemoteSynchronisation sync,
		List<IssueWebhookEventInfo> eventInfos,
		WebhookBatchSink sink
	) {
		List<String> perimeterIssueIds;
		// If the perimeter cannot be fetched, no creation is attempted for this synchronisation.
		// Every candidate event for it is recorded as a transient failure and requeued.
		try {
			perimeterIssueIds = fetchGitlabIssueIdsInPerimeter(sync);
		} catch (GraphqlClientException ex) {
			LOGGER.warn("Webhook GraphQL call failed while fetching perimeter for synchronisation #%d (%s). %d candidate creation(s) affected."
				.formatted(sync.getId(), ex.getMessage(), eventInfos.size()));
			eventInfos.forEach(eventInfo -> sink.recordTransientFailureAndRequeue(eventInfo, sync.getId()));
			return;
		}
		eventInfos.stream()
			.filter(eventInfo -> perimeterIssueIds.contains("gid://gitlab/Issue/"  + eventInfo.issueId))
			.forEach(eventInfo -> runOrRecordTransientFailure(eventInfo, sync.getId(), sink, WebhookOperation.CREATE,
				() -> importRemoteIssue(eventInfo, sync.getId(), WebhookOperation.CREATE)));
	}

	private void runOrRecordTransientFailure(
		IssueWebhookEventInfo eventInfo,
		Long synchronisationId,
		WebhookBatchSink sink,
		WebhookOperation operation,
		Supplier<AsyncProcessResult> action
	) {
		try {
			sink.addResult(action.get());
		} catch (GraphqlClientException ex) {
			LOGGER.warn(
				"Webhook GraphQL call failed %s for issue %s on synchronisation #%d (%s)."
					.formatted(operation.logContext, eventInfo.issueUrl, synchronisationId, ex.getMessage())
			);
			sink.recordTransientFailureAndRequeue(eventInfo, synchronisationId);
		}
	}

	/**
	 * The perimeter type is resolved through the synchronisation's own server client. PROJECT
	 * selects project issue ids; every other type falls back to group issue ids.
	 */
	private List<String> fetchGitlabIssueIdsInPerimeter(GitLabRemoteSynchronisation sync) {
		BugTracker bugTracker = sync.getRemoteSynchronisation().getServer();
		GitLabClient client = gitLabClientProvider.getGitLabClient(bugTracker.getId());
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, sync.getPerimeter());
		if (perimeterType.equals(PerimeterType.PROJECT)) {
			return gitLabPerimeterService.getProjectIssueIds(sync, client);
		} else {
			return gitLabPerimeterService.getGroupIssueIds(sync, client);
		}
	}

	private void logResults(List<AsyncProcessResult> asyncProcessResults) {
		// CREATED and UPDATED both count as success, so the "updated" figure in the summary
		// includes creations. For example, 2 UPDATED and 1 TRANSIENT_FAILURE out of 3 results
		// gives "2 updated, 1 transient failure(s) ... out of 3 total".
		long successCount = asyncProcessResults.stream().filter(result -> result.status.isSuccess()).count();
		long transientFailureCount = asyncProcessResults.stream()
			.filter(result -> result.status == AsyncProcessStatus.TRANSIENT_FAILURE).count();
		if (LOGGER.isInfoEnabled()) {
			// The URL list covers every result, failed ones included, and an issue appears once
			// per synchronisation it was processed for.
			String issueUrls = asyncProcessResults.stream().map(res -> res.eventInfo.issueUrl).collect(Collectors.joining(", "));
			if (transientFailureCount > 0) {
				LOGGER.info(
					"Webhook batch processed: %d updated, %d transient failure(s) (will be retried) out of %d total (%s)."
						.formatted(successCount, transientFailureCount, asyncProcessResults.size(), issueUrls)
				);
			} else {
				LOGGER.info("Successfully updated %d out of %d requirements (%s)."
					.formatted(successCount, asyncProcessResults.size(), issueUrls));
			}
		}
		// When any result is not a success, every result is passed to log. However, log writes
		// only for not-found and mismatch statuses; transient failures were already warned about
		// where they occurred.
		if (successCount < asyncProcessResults.size()) {
			asyncProcessResults.forEach(AsyncProcessResult::log);
		}
	}

	/**
	 * Loads the synchronisation and fetches the issue by global id. It returns a non-success
	 * result if the issue is missing, or if its project id or web URL disagrees with the event;
	 * otherwise it imports the issue. A GraphqlClientException raised here reaches
	 * runOrRecordTransientFailure.
	 */
	private AsyncProcessResult importRemoteIssue(IssueWebhookEventInfo eventInfo, Long synchronisationId, WebhookOperation operation) {
		int remoteIssueId = eventInfo.issueId;

		// --- Fetch target synchronization from ID ---
		RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class, synchronisationId);
		GitLabRemoteSynchronisation gitLabRemoteSynchronisation = new GitLabRemoteSynchronisation(remoteSynchronisation);
		// A fresh importer is obtained from the provider on each call rather than shared across
		// events.
		RequirementImporter requirementImporter = requirementImporterProvider.get();

		// --- Fetch issue from GitLab ---
		GitLabClient client = gitLabClientProvider.getGitLabClient(remoteSynchronisation.getServer().getId());
		String issueGlobalId = "gid://gitlab/Issue/" + remoteIssueId;
		Optional<GitLabIssue> issue = client.getIssueClient().findIssueByGlobalIdOnUndeterminedInstanceType(issueGlobalId);

		if (issue.isEmpty()) {
			return AsyncProcessResult.remoteIssueNotFound(eventInfo, synchronisationId);
		}

		// --- ProjectID check ---
		if (eventInfo.projectId != issue.get().getProjectId()) {
			return AsyncProcessResult.projectMismatch(eventInfo, synchronisationId, issue.get());
		}

		// --- URL check ---
		if (!eventInfo.issueUrl.equals(issue.get().getWebUrl())) {
			return AsyncProcessResult.urlMismatch(eventInfo, synchronisationId, issue.get());
		}

		// --- Request requirement import ---
		requirementImporter.importGitLabIssues(Collections.singletonList(issue.get()), gitLabRemoteSynchronisation);

		// After a creation, the extender is looked up with the issue id as a string key, for
		// example 42 becomes "42". This relies on the import having created it for this
		// synchronisation. Setting IN_CURRENT_PERIMETER lets later events for this issue, once the
		// change is stored, pass the update path's filter.
		if (operation == WebhookOperation.CREATE) {
			String remoteIdAsString = String.valueOf(remoteIssueId);
			Map<String, RequirementSyncExtender> requirementSyncExtenders = requirementSyncExtenderDao.findByRemoteKeysAndSyncId(
				Collections.singletonList(remoteIdAsString),
				synchronisationId
			);
			RequirementSyncExtender requirementSyncExtender = requirementSyncExtenders.get(remoteIdAsString);
			requirementSyncExtender.setRemoteRequirementPerimeterStatus(RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER);
			return AsyncProcessResult.creationSuccess(eventInfo, synchronisationId);
		}

		return AsyncProcessResult.updateSuccess(eventInfo, synchronisationId);
	}

	private Stream<GitLabRemoteSynchronisation> findCandidateSynchronisationsForNewRequirement(
		IssueWebhookEventInfo eventInfo,
		List<PluginRequirementDao.ParentSynchronisation> parentSynchronisations,
		List<Long> activeSyncIds
	) {
		// Every parent id is excluded, whatever its status. This means a synchronisation holding
		// the issue out of perimeter is never a creation candidate.
		List<Long> allSynchronisationIds = parentSynchronisations.stream().map(ps -> ps.remoteSynchronisationId).collect(Collectors.toList());
		List<Long> unaffectedSynchronisationIds = activeSyncIds.stream().filter(id -> !allSynchronisationIds.contains(id)).collect(Collectors.toList());
		// All remaining synchronisations are loaded in one DAO call. Ids with no entry in the
		// returned map are dropped by the nonNull filter.
		Map<Long, RemoteSynchronisation> synchronisationsById = pluginRequirementDao.findRemoteSynchronisations(unaffectedSynchronisationIds);
		return unaffectedSynchronisationIds.stream()
			.map(synchronisationsById::get)
			.filter(Objects::nonNull)
			.map(GitLabRemoteSynchronisation::new)
			.filter(sync -> looksLikeItsInSyncPerimeter(eventInfo, sync));
	}

	/**
	 * This is a cheap prefix pre-filter on the path. Perimeter "group" matches "group/project" but
	 * also "group-other/project". Real membership is confirmed later against the fetched perimeter
	 * issue ids.
	 */
	private boolean looksLikeItsInSyncPerimeter(IssueWebhookEventInfo eventInfo, GitLabRemoteSynchronisation gitLabRemoteSynchronisation) {
		return eventInfo.projectPathWithNamespace.startsWith(gitLabRemoteSynchronisation.getPerimeter());
	}

	/**
	 * Accumulates processing results and candidate requirement creations
	 * for a single webhook batch.
	 */
	private static final class WebhookBatchSink {

		private final List<AsyncProcessResult> results = new ArrayList<>();
		/**
		 * Keyed by synchronisation id, so each synchronisation is fetched once. HashMap gives no
		 * defined order in which creations run.
		 */
		private final Map<Long, CandidateCreation> candidateCreations = new HashMap<>();
		private final Consumer<IssueWebhookEventInfo> requeue;
		/**
		 * Once set, the flag stays true for the rest of the batch.
		 */
		private boolean transientFailure = false;

		WebhookBatchSink(Consumer<IssueWebhookEventInfo> requeue) {
			this.requeue = requeue;
		}

		void addResult(AsyncProcessResult result) {
			results.add(result);
		}

		void recordCandidateCreation(GitLabRemoteSynchronisation sync, IssueWebhookEventInfo eventInfo) {
			candidateCreations.computeIfAbsent(sync.getId(), k -> new CandidateCreation(sync)).eventInfos().add(eventInfo);
		}

		/**
		 * The same event instance is handed to requeue; its attempt count is not incremented here.
		 */
		void recordTransientFailureAndRequeue(IssueWebhookEventInfo eventInfo, Long syncId) {
			transientFailure = true;
			results.add(AsyncProcessResult.transientFailure(eventInfo, syncId));
			requeue.accept(eventInfo);
		}

		/**
		 * Returns the live list, not a copy.
		 */
		List<AsyncProcessResult> results() {
			return results;
		}

		boolean hadTransientFailure() {
			return transientFailure;
		}

		Collection<CandidateCreation> candidateCreations() {
			return candidateCreations.values();
		}
	}

	/**
	 * gitLabIssue is set only for the mismatch statuses, which are the only cases where log reads
	 * it.
	 */
	private static final class AsyncProcessResult {

		public final IssueWebhookEventInfo eventInfo;
		public final Long synchronisationId;
		public final AsyncProcessStatus status;
		public final GitLabIssue gitLabIssue;

		public static AsyncProcessResult updateSuccess(IssueWebhookEventInfo eventInfo, Long synchronisationId) {
			return new AsyncProcessResult(eventInfo, synchronisationId, AsyncProcessStatus.UPDATED, null);
		}

		public static AsyncProcessResult creationSuccess(IssueWebhookEventInfo eventInfo, Long synchronisationId) {
			return new AsyncProcessResult(eventInfo, synchronisationId, AsyncProcessStatus.CREATED, null);
		}

		public static AsyncProcessResult remoteIssueNotFound(IssueWebhookEventInfo eventInfo, Long synchronisationId) {
			return new AsyncProcessResult(eventInfo, synchronisationId, AsyncProcessStatus.REMOTE_ISSUE_NOT_FOUND, null);
		}

		public static AsyncProcessResult projectMismatch(IssueWebhookEventInfo eventInfo, Long synchronisationId, GitLabIssue issue) {
			return new AsyncProcessResult(eventInfo, synchronisationId, AsyncProcessStatus.PROJECT_MISMATCH, issue);
		}

		public static AsyncProcessResult urlMismatch(IssueWebhookEventInfo eventInfo, Long synchronisationId, GitLabIssue issue) {
			return new AsyncProcessResult(eventInfo, synchronisationId, AsyncProcessStatus.URL_MISMATCH, issue);
		}

		public static AsyncProcessResult transientFailure(IssueWebhookEventInfo eventInfo, Long synchronisationId) {
			return new AsyncProcessResult(eventInfo, synchronisationId, AsyncProcessStatus.TRANSIENT_FAILURE, null);
		}

		private AsyncProcessResult(IssueWebhookEventInfo eventInfo, Long synchronisationId, AsyncProcessStatus status, GitLabIssue gitLabIssue) {
			this.eventInfo = eventInfo;
			this.synchronisationId = synchronisationId;
			this.status = status;
			this.gitLabIssue = gitLabIssue;
		}

		/**
		 * Statuses without a case here (CREATED, UPDATED and TRANSIENT_FAILURE) produce no output.
		 */
		private void log() {
			if (!LOGGER.isWarnEnabled()) {
				return;
			}
			switch (status) {
				case REMOTE_ISSUE_NOT_FOUND ->
					LOGGER.warn("Unable to fetch issue with ID %d, for synchronisation #%d.".formatted(eventInfo.issueId, synchronisationId));
				case PROJECT_MISMATCH -> LOGGER.warn(
					"Project ID mismatch (%d vs. %d). Requirement won't be updated (issue with ID %d, synchronisation #%d)."
						.formatted(
							eventInfo.projectId, gitLabIssue.getProjectId(), eventInfo.issueId, synchronisationId
						)
				);
				// The "expect" value is GitLab's web URL and "got" is the event's URL, the reverse
				// of the check's argument order.
				case URL_MISMATCH -> LOGGER.warn(
					"Issue URL mismatch : expect '%s' but got '%s'. Requirement won't be updated (issue with ID %d, synchronisation #%d)."
						.formatted(
							gitLabIssue.getWebUrl(), eventInfo.issueUrl, eventInfo.issueId, synchronisationId
						)
				);
			}
		}
	}

}
