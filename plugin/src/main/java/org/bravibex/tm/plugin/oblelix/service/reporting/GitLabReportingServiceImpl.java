/*
 * Builds GitLab issue notes that report requirement test status and label quick actions, then
 * hands them to a scheduler instead of sending them directly. performReporting loads the requested
 * synchronisations and fetches the statistics dictionary once. For each synchronisation it then
 * builds one note per synchronised requirement whose issue appears in the collected issues. The
 * resulting NoteProcessInfo objects are grouped by GitLab client and passed to the scheduler in a
 * single call. A missing note becomes a creation request, while an existing note becomes an update
 * request only when its body differs from the new one after all whitespace is removed.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.bravibex.tm.core.foundation.exception.ActionException;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.exception.DomainException;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.helpers.RemoteTestingStatusLabelHelper;
import org.bravibex.tm.plugin.oblelix.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.oblelix.service.ConfigurationDisplayService;
import org.bravibex.tm.plugin.oblelix.service.GitLabIssueCollector;
import org.bravibex.tm.plugin.oblelix.service.UserConfigurationService;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;
import org.bravibex.tm.plugin.oblelix.service.reporting.scheduling.GitLabReportingScheduler;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatistics;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatisticsDictionary;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatus;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatusService;

import oblelix.org.jetbrains.annotations.NotNull;

@Service
@Transactional
public class GitLabReportingServiceImpl implements GitLabReportingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabReportingServiceImpl.class);

	private final RemoteSynchronisationDao remoteSynchronisationDao;

	private final GitLabClientProvider gitLabClientProvider;

	private final GitLabReportingLocaleHelper gitLabReportingLocaleHelper;

	/**
	 * Receives the grouped note requests; this class only prepares them and never writes to GitLab
	 * itself.
	 */
	private final GitLabReportingScheduler reportingScheduler;

	private final RemoteTestingStatusService remoteTestingStatusService;

	private final ConfigurationDisplayService configurationDisplayService;

	private final PluginRequirementDao pluginRequirementDao;

	private final ExistingReportingNoteFinder existingReportingNoteFinder;

	private final UserConfigurationService userConfigurationService;

	public GitLabReportingServiceImpl(
			RemoteSynchronisationDao remoteSynchronisationDao,
			GitLabClientProvider gitLabClientProvider,
			GitLabReportingLocaleHelper gitLabReportingLocaleHelper,
			GitLabReportingScheduler reportingScheduler,
			RemoteTestingStatusService remoteTestingStatusService,
			ConfigurationDisplayService configurationDisplayService,
			PluginRequirementDao pluginRequirementDao,
			ExistingReportingNoteFinder existingReportingNoteFinder,
			UserConfigurationService userConfigurationService) {
		this.remoteSynchronisationDao = remoteSynchronisationDao;
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabReportingLocaleHelper = gitLabReportingLocaleHelper;
		this.reportingScheduler = reportingScheduler;
		this.remoteTestingStatusService = remoteTestingStatusService;
		this.configurationDisplayService = configurationDisplayService;
		this.pluginRequirementDao = pluginRequirementDao;
		this.existingReportingNoteFinder = existingReportingNoteFinder;
		this.userConfigurationService = userConfigurationService;
	}

	/**
	 * Both early returns happen before the statistics dictionary is fetched, so a missing public
	 * URL or an empty or fully disabled id list costs at most one DAO query.
	 */
	@SuppressWarnings("java:S135")
	@Override
	public void performReporting(
			List<Long> synchronisationIds, GitLabIssueCollector.ReadOnly collectedIssues) {
		// Without the public callback URL nothing is prepared at all, not even for enabled
		// synchronisations.
		if (!configurationDisplayService.isCallbackUrlSet()) {
			LOGGER.warn("TM public URL was not set. Reporting will be skipped");
			return;
		}
		List<RemoteSynchronisation> allSynchronisations =
				remoteSynchronisationDao.findAllById(synchronisationIds);

		// filter all the null synchronisations ids provided as parameter and/or if synchronisation is
		// disable
		List<RemoteSynchronisation> synchronisations =
				allSynchronisations.stream()
						.filter(Objects::nonNull)
						.filter(RemoteSynchronisation::isSynchronisationEnable)
						.toList();
		// Return early if we have nothing to do

		if (synchronisations.isEmpty()) {
			return;
		}

		// Used only to log elapsed milliseconds in the debug messages below.
		final Date startTime = new Date();
		LOGGER.debug(
				"Prepare reporting {} synchronisations and {} issues",
				synchronisationIds,
				collectedIssues.size());

		// Fetched once for all synchronisations; each issue's statistics are later looked up in it
		// by server id and remote key.
		RemoteRequirementStatisticsDictionary remoteRequirementStatisticsDictionary =
				remoteTestingStatusService.getRemoteRequirementStatisticsDictionary(
						ObleLixPlugin.PLUGIN_ID);
		LOGGER.debug(
				"Fetched remote requirement statistics dictionary in {} ms",
				(new Date()).getTime() - startTime.getTime());

		// Synchronisations whose clients are equal map keys share one set, and the HashSet drops
		// infos that are equal as NoteProcessInfo objects.
		Map<GitLabClient, Set<NoteProcessInfo>> noteProcessInfosByClient = new HashMap<>();
		for (RemoteSynchronisation remoteSynchronisation : synchronisations) {
			boolean isSynchronisationDisabled = !remoteSynchronisation.isSynchronisationEnable();
			UserConfiguration userConfiguration =
					userConfigurationService.getUserConfiguration(remoteSynchronisation.getProject().getId());
			boolean isTestReportingEnabled = userConfiguration.isTestReportingEnabled();
			boolean isStatusLabelEnabled =
					isStatusLabelEnabledOnProjectAndSync(userConfiguration, remoteSynchronisation);
			// Reporting is skipped only when both features are off; either feature alone still
			// produces a note.
			boolean shouldSkipReporting = !isTestReportingEnabled && !isStatusLabelEnabled;

			if (isSynchronisationDisabled || shouldSkipReporting) {
				continue;
			}

			// Only DomainException and ActionException are caught and logged, so one failing
			// synchronisation does not stop the others; any other exception leaves the whole
			// method.
			try {
				GitLabClient client =
						gitLabClientProvider.getGitLabClient(remoteSynchronisation.getServer().getId());
				List<NoteProcessInfo> noteProcessInfos =
						prepareReportingForSynchronisation(
								remoteSynchronisation,
								remoteRequirementStatisticsDictionary,
								collectedIssues,
								client,
								userConfiguration);
				// Empty results add no map entry, so the scheduler is called only when at least
				// one note needs creating or updating.
				if (!noteProcessInfos.isEmpty()) {
					noteProcessInfosByClient
							.computeIfAbsent(client, k -> new HashSet<>())
							.addAll(noteProcessInfos);
				}
			} catch (DomainException | ActionException exception) {
				LOGGER.error(
						MessageFormat.format(
								"Could not prepare note reporting for synchronization #{0}.",
								remoteSynchronisation.getId()),
						exception);
			}
		}

		if (!noteProcessInfosByClient.isEmpty()) {
			reportingScheduler.collectNoteProcessInfos(noteProcessInfosByClient);
		}

		LOGGER.debug(
				"Finished preparing reporting in {} ms",
				new Date().getTime() - startTime.getTime());
	}

	/**
	 * True only when the project's user configuration and this synchronisation's own options both
	 * enable status labels.
	 */
	private boolean isStatusLabelEnabledOnProjectAndSync(
			UserConfiguration userConfiguration, RemoteSynchronisation remoteSynchronisation) {
		if (userConfiguration.isStatusLabelEnabled()
				&& GitLabRemoteSynchronisation.isStatusLabelEnabled(remoteSynchronisation)) {
			return true;
		}

		return false;
	}

	private List<NoteProcessInfo> prepareReportingForSynchronisation(
			RemoteSynchronisation remoteSynchronisation,
			RemoteRequirementStatisticsDictionary statisticsDictionary,
			GitLabIssueCollector.ReadOnly collectedIssues,
			GitLabClient client,
			UserConfiguration userConfiguration) {
		// One entry per requirement linked to this synchronisation; each yields a note request or
		// null.
		final List<PluginRequirementDao.SynchronizedRequirementInfo> synchronizedRequirementInfos =
				pluginRequirementDao.findSynchronizedRequirementInfosBySynchronisationId(
						remoteSynchronisation.getId());
		final Long serverId = remoteSynchronisation.getServer().getId();

		// Nulls come from issues absent from the collected issues or from existing notes whose
		// content is unchanged, and they are dropped here.
		return synchronizedRequirementInfos.stream()
				.map(
						info ->
								prepareReportingForRemoteIssue(
										statisticsDictionary,
										serverId,
										info,
										collectedIssues,
										client,
										userConfiguration,
										remoteSynchronisation))
				.filter(Objects::nonNull)
				.toList();
	}

	private NoteProcessInfo prepareReportingForRemoteIssue(
			RemoteRequirementStatisticsDictionary statisticsDictionary,
			Long serverId,
			PluginRequirementDao.SynchronizedRequirementInfo synchronizedRequirementInfo,
			GitLabIssueCollector.ReadOnly collectedIssues,
			GitLabClient client,
			UserConfiguration userConfiguration,
			RemoteSynchronisation remoteSynchronisation) {
		final String issueRemoteKey = synchronizedRequirementInfo.remoteReqId();
		final String trackedCommentId = synchronizedRequirementInfo.remoteTestingStatusCommentId();

		// The statistics are merged over every requirement linked to this remote issue on the
		// server, and reqIds holds all those requirements, so a note covers all of them rather
		// than just this synchronisation's requirement.
		final RemoteRequirementStatistics stats =
				statisticsDictionary.getMergedStatistics(serverId, issueRemoteKey);
		final Set<Long> reqIds = statisticsDictionary.getRequirementIdsForRemote(serverId, issueRemoteKey);

		final String issueGlobalId = "gid://gitlab/Issue/" + issueRemoteKey;
		final Optional<GitLabIssue> collectedGitLabIssue = collectedIssues.getIssue(issueGlobalId);

		if (collectedGitLabIssue.isPresent()) {
			GitLabIssue gitLabIssue = collectedGitLabIssue.get();

			// The finder receives the TM signature and the tracked comment id, which may be null,
			// to locate a note this plugin previously wrote on the issue.
			Optional<GitLabNote> existingNote =
					existingReportingNoteFinder.findExistingReportingNote(
							client, gitLabIssue, gitLabReportingLocaleHelper.getTmSignature(), trackedCommentId);

			String noteBody =
					buildNoteBody(
							userConfiguration, remoteSynchronisation, stats, issueRemoteKey, reqIds, existingNote);

			return getNoteProcessInfo(existingNote, noteBody, reqIds, gitLabIssue);
		}

		return null;
	}

	/**
	 * With both features on, the body is the report, a blank line, then the quick actions. With
	 * only labels on, an existing note's body is kept in place of the report; with no existing
	 * note, the body is the quick actions alone.
	 */
	private String buildNoteBody(
			UserConfiguration userConfiguration,
			RemoteSynchronisation remoteSynchronisation,
			RemoteRequirementStatistics stats,
			String issueRemoteKey,
			Set<Long> reqIds,
			Optional<GitLabNote> existingNote) {
		final StringBuilder noteBody = new StringBuilder();
		if (userConfiguration.isTestReportingEnabled()) {
			noteBody.append(gitLabReportingLocaleHelper.buildReportNote(stats, issueRemoteKey, reqIds));
		} else {
			// If test reporting was disabled, ensure text field stays unchanged
			existingNote.ifPresent(gitLabNote -> noteBody.append(gitLabNote.body()));
		}
		
		if (isStatusLabelEnabledOnProjectAndSync(userConfiguration, remoteSynchronisation)) {
			// The blank line is added only when text precedes it, so a label-only body starts
			// directly with a quick action.
			if (!noteBody.isEmpty()) {
				// If test note was present, we need to skip the line to act as another paragraph
				noteBody.append(System.lineSeparator()).append(System.lineSeparator());
			}
			// The whole server is passed, not this synchronisation, so the quick actions cover
			// every active synchronisation on this remote key.
			noteBody.append(getLabelQuickActions(remoteSynchronisation.getServer(), issueRemoteKey, stats));
		}
		
		return noteBody.toString();
	}

	/**
	 * Builds one block per distinct prefix: a "/unlabel" line listing the other status labels as
	 * ~"prefix+label", then, when that synchronisation has status labels enabled, a "/label" line
	 * with the current status label. Each line ends with the platform line separator.
	 */
	private String getLabelQuickActions(
			BugTracker bugTracker, String remoteKey, RemoteRequirementStatistics stats) {
		final StringBuilder quickActions = new StringBuilder();

		Set<String> processedPrefixes = new HashSet<>();
		// Options of all active synchronisations on this bug tracker that point at the same remote
		// key, each with its own prefix and label setting.
		List<PluginRequirementDao.ActiveSyncOptions> activeSyncOptions =
				pluginRequirementDao.findActiveSyncOptionsByRemoteKey(bugTracker.getId(), remoteKey);

		for (PluginRequirementDao.ActiveSyncOptions config : activeSyncOptions) {
			String prefix =
					GitLabRemoteSynchronisation.getStatusLabelPrefix(
							config.remoteSynchronisationId(), config.remoteSynchronisationOptions());
			boolean isStatusLabelEnabled =
					GitLabRemoteSynchronisation.isStatusLabelEnabled(
							config.remoteSynchronisationId(), config.remoteSynchronisationOptions());

			// The first synchronisation listed for a prefix decides that prefix's block; later
			// ones with the same prefix are ignored even if their label setting differs.
			if (processedPrefixes.contains(prefix)) {
				continue;
			}
			processedPrefixes.add(prefix);
			// The status comes from the merged statistics, so every prefix block applies the same
			// status.
			RemoteTestingStatus currentStatus = RemoteTestingStatus.findStatus(stats);
			String label = prefix + RemoteTestingStatusLabelHelper.findStatusLabel(currentStatus);
			quickActions.append("/unlabel ");
			for (RemoteTestingStatus statusToRemove : RemoteTestingStatus.values()) {
				// With status labels enabled, every status label under this prefix except the
				// current one is removed. With them disabled, the current one is also listed for
				// removal, and no label is added.
				if (!isStatusLabelEnabled || !statusToRemove.equals(currentStatus)) {
					String labelToRemove = prefix + RemoteTestingStatusLabelHelper.findStatusLabel(statusToRemove);
					quickActions.append("~\"").append(labelToRemove).append("\" ");
				}
			}
			quickActions.append(System.lineSeparator());
			if (isStatusLabelEnabled) {
				quickActions
						.append("/label ~\"")
						.append(label)
						.append("\"")
						.append(System.lineSeparator());
			}
		}

		return quickActions.toString();
	}

	private NoteProcessInfo getNoteProcessInfo(
			Optional<GitLabNote> existingNote, String noteBody, Set<Long> reqIds, GitLabIssue gitLabIssue) {
		// A missing note is always turned into a creation request, whatever its content; only
		// existing notes are compared.
		if (existingNote.isPresent()) {
			return getNoteProcessInfoIfUpdateIsNeeded(existingNote.get(), noteBody, reqIds, gitLabIssue);
		} else {
			return NoteProcessInfo.forCreation(reqIds, gitLabIssue.getGlobalId(), noteBody);
		}
	}

	private NoteProcessInfo getNoteProcessInfoIfUpdateIsNeeded(
			GitLabNote existingNote, String noteBody, Set<Long> reqIds, GitLabIssue gitLabIssue) {
		if (noteBodyChanged(existingNote.body(), noteBody)) {
			// Without permission data the note is treated as editable; otherwise the adminNote
			// permission decides.
			boolean canEdit = true;
			if (existingNote.userPermissions() != null) {
				canEdit = existingNote.userPermissions().adminNote();
			}
			return NoteProcessInfo.forUpdate(
					reqIds, gitLabIssue.getGlobalId(), noteBody, existingNote.globalId(), canEdit);
		} else {
			// Note content is unchanged, nothing to update
			return null;
		}
	}

	/**
	 * All whitespace is removed before comparing, including inner spaces and line separators, so
	 * "a b" and "ab\n" count as equal and no update is produced.
	 */
	private boolean noteBodyChanged(@NotNull String oldBody, @NotNull String newBody) {
		return !StringUtils.trimAllWhitespace(oldBody).equals(StringUtils.trimAllWhitespace(newBody));
	}
}
