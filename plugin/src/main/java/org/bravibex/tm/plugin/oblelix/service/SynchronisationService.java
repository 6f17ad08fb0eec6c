/*
 * Runs each synchronisation id in a batch, one after the other, inside the wrapper's synchronised
 * section. Each run gets its own REQUIRES_NEW transaction through newTransaction. One
 * GitLabIssueCollector is shared by every run of the batch and by both fetches of a run (main
 * selection and sprint selection). Only the ids whose run committed are passed, with the
 * collector's read-only view, to the reporting, after the section ends. A failed run writes a
 * file-based error log and records FAILURE in a second new transaction; a successful run deletes
 * that log. The preview methods build an unsaved synchronisation and only read from GitLab.
 */
package org.bravibex.tm.plugin.oblelix.service;

import jakarta.inject.Provider;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.bravibex.tm.core.foundation.lang.PathUtils;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.campaign.Sprint;
import org.bravibex.tm.domain.campaign.SprintGroup;
import org.bravibex.tm.domain.campaign.SprintRequirementSyncExtender;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.concurrency.SynchronisedSectionWrapper;
import org.bravibex.tm.plugin.oblelix.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.oblelix.domain.GitLabEntityHelper;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.domain.SprintToCreate;
import org.bravibex.tm.plugin.oblelix.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationReport;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.graphql.client.IssueFetchResult;
import org.bravibex.tm.plugin.oblelix.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.oblelix.service.finder.RemoteRequirementFinder;
import org.bravibex.tm.plugin.oblelix.service.finder.RemoteRequirementFinderFactory;
import org.bravibex.tm.plugin.oblelix.service.reporting.GitLabReportingService;

/**
 * Runs the GitLab synchronisations: for each one, fetches its issues, imports them as requirements
 * (RequirementImporter), moves the requirements of issues it no longer selects, records which
 * requirements are in its perimeter, synchronises its sprints, and records the outcome; then reports
 * test results on the issues. Also previews a synchronisation that is not created yet.
 */
@Service("squash.tm.plugin.oblelix.SynchronisationService")
public class SynchronisationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronisationService.class);

	/**
	 * Setting naming the folder of the synchronisation error logs; by default
	 * "oblelix-sync-errors" in the temporary folder.
	 */
	public static final String ERROR_LOG_DIR_PROPERTY = "squash.plugin.oblelix.sync-error-log-dir";

	private final GitLabClientProvider gitLabClientProvider;
	private final GitLabPerimeterService gitLabPerimeterService;
	/**
	 * get() is called once per synchronisation run, just before importing its issues.
	 */
	private final Provider<RequirementImporter> requirementImporterProvider;
	private final RequirementMover requirementMover;
	private final SynchronizedSprintService synchronizedSprintService;
	private final RemoteRequirementFinderFactory remoteRequirementFinderFactory;
	private final GitLabReportingService gitLabReportingService;
	private final PluginRequirementDao pluginRequirementDao;
	private final SynchronisedSectionWrapper synchronisedSectionWrapper;
	/**
	 * Each executeWithoutResult suspends any surrounding transaction and opens its own, so one
	 * synchronisation's commit or rollback never depends on another's.
	 */
	private final TransactionTemplate newTransaction;
	private final Environment environment;

	/**
	 * Container-managed proxy: it works in whichever transaction is current, here the one
	 * newTransaction opened.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	public SynchronisationService(GitLabClientProvider gitLabClientProvider, GitLabPerimeterService gitLabPerimeterService,
								  Provider<RequirementImporter> requirementImporterProvider, RequirementMover requirementMover,
								  SynchronizedSprintService synchronizedSprintService,
								  RemoteRequirementFinderFactory remoteRequirementFinderFactory,
								  GitLabReportingService gitLabReportingService, PluginRequirementDao pluginRequirementDao,
								  SynchronisedSectionWrapper synchronisedSectionWrapper,
								  PlatformTransactionManager transactionManager, Environment environment) {
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.requirementImporterProvider = requirementImporterProvider;
		this.requirementMover = requirementMover;
		this.synchronizedSprintService = synchronizedSprintService;
		this.remoteRequirementFinderFactory = remoteRequirementFinderFactory;
		this.gitLabReportingService = gitLabReportingService;
		this.pluginRequirementDao = pluginRequirementDao;
		this.synchronisedSectionWrapper = synchronisedSectionWrapper;
		this.newTransaction = new TransactionTemplate(transactionManager);
		// Set once here, so every use of newTransaction in this class starts an independent
		// transaction.
		this.newTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		this.environment = environment;
	}

	/**
	 * Runs every enabled GitLab synchronisation, each in its own transaction: the failure of one is
	 * logged and recorded on it, and the others still run. Then reports test results for the
	 * synchronisations that succeeded.
	 */
	public void performSynchronisation() {
		runSynchronisations(pluginRequirementDao.findActiveGitLabRemoteSyncIds());
	}

	private void runSynchronisations(List<Long> syncIds) {
		// A new collector per batch; an issue fetched by several synchronisations is kept once
		// under its global id, the last fetch replacing the earlier ones.
		GitLabIssueCollector collector = new GitLabIssueCollector();
		List<Long> synchronisedIds = new ArrayList<>();
		// The loop runs through the runnable the wrapper returns; the reporting below starts only
		// after run() has returned, outside that wrapped section.
		synchronisedSectionWrapper.wrapAsSynchronisedSection(() -> {
			for (Long syncId : syncIds) {
				if (runSynchronisation(syncId, collector)) {
					synchronisedIds.add(syncId);
				}
			}
		}).run();
		// An empty id list, or a batch where every run failed, skips the reporting entirely.
		if (synchronisedIds.isEmpty()) {
			return;
		}
		// Synchronisation results are already committed here; a reporting exception is only
		// logged, so it neither undoes them nor escapes performSynchronisation.
		try {
			gitLabReportingService.performReporting(synchronisedIds, collector.asReadOnly());
		} catch (RuntimeException ex) {
			LOGGER.error("Test result reporting failed for synchronisations {}", synchronisedIds, ex);
		}
	}

	/**
	 * @return true when the synchronisation succeeded; a failure is recorded on the synchronisation
	 * and written to its error log
	 */
	private boolean runSynchronisation(Long syncId, GitLabIssueCollector collector) {
		// Taken before the transaction, so success and failure both record the run's start time,
		// and the error log header shows it too.
		Date start = new Date();
		try {
			// The entity is loaded inside the transaction, so it is managed there and the status
			// setters at the end of synchronise are written at commit. A RuntimeException rolls
			// the whole run back, including the import.
			newTransaction.executeWithoutResult(status -> synchronise(findSynchronisation(syncId), collector, start));
			// Reached only after a successful commit, so an error log on disk always belongs to a
			// run that failed last.
			deleteErrorLog(syncId);
			return true;
		} catch (RuntimeException ex) {
			LOGGER.error("GitLab synchronisation {} failed", syncId, ex);
			// Written before recording the status, so the log exists even if the status update
			// below fails.
			writeErrorLog(syncId, start, ex);
			try {
				// The first transaction was rolled back, so the failure is recorded in a fresh
				// one. The entity is loaded again by id; when it no longer exists nothing is
				// recorded.
				newTransaction.executeWithoutResult(status -> {
					RemoteSynchronisation sync = entityManager.find(RemoteSynchronisation.class, syncId);
					if (sync != null) {
						sync.setLastSyncDate(start);
						sync.setLastSynchronisationStatus(SynchronisationStatus.FAILURE);
						sync.setSynchronisationStatus(SynchronisationStatus.FAILURE);
					}
				});
			} catch (RuntimeException statusException) {
				LOGGER.error("Could not record the failure of GitLab synchronisation {}", syncId, statusException);
			}
			return false;
		}
	}

	private void synchronise(RemoteSynchronisation sync, GitLabIssueCollector collector, Date start) {
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(sync);
		GitLabClient client = gitLabClientProvider.getGitLabClient(sync.getServer().getId());
		// Decides, in fetchIssues, whether the project client or the group client reads the
		// issues.
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, synchronisation.getPerimeter());
		// The main selection is checked with false; the sprint selection is checked with true
		// before its own fetch.
		gitLabPerimeterService.checkIfMaxNumberOfIssuesInPerimeterExceeded(synchronisation, false);

		IssueFetchResult fetched = fetchIssues(client, synchronisation, perimeterType, false);
		List<GitLabIssue> issues = fetched.issues();
		// The collector is outside the transaction: these issues stay collected even if this run
		// later fails, but the reporting only receives the ids of runs that succeeded.
		collector.addIssues(issues);

		requirementImporterProvider.get().importGitLabIssues(issues, synchronisation);

		// Same key form as the keys of the extender map, so the contains and containsKey lookups
		// below match issues to requirements.
		Set<String> fetchedKeys = issues.stream().map(GitLabEntityHelper::getKey).collect(Collectors.toSet());
		// Read after the import. With existing extenders A, B and C and fetched issues A and D, A
		// is marked in the perimeter, while B and C are marked out and fetched again one by one.
		Map<String, RequirementSyncExtender> extenders = pluginRequirementDao.findSyncExtendersBySynchronisationId(sync.getId());
		Map<String, Optional<GitLabIssue>> unprocessedIssues = new HashMap<>();
		extenders.forEach((key, extender) -> {
			boolean inPerimeter = fetchedKeys.contains(key);
			extender.setRemoteRequirementPerimeterStatus(inPerimeter
				? RemoteRequirementPerimeterStatus.IN_CURRENT_PERIMETER
				: RemoteRequirementPerimeterStatus.OUT_OF_CURRENT_PERIMETER);
			if (!inPerimeter) {
				// An empty Optional is kept in the map too, so an unreadable issue still counts as
				// unprocessed.
				unprocessedIssues.put(key, fetchIssue(client, fetched, key));
			}
		});
		requirementMover.moveMisplacedRequirements(synchronisation, unprocessedIssues);

		SynchronisationReport report = new SynchronisationReport();
		// Counts fetched issues that have an extender. In the example above, 1 if D has none, 2 if
		// it has one; unprocessed is 2, for B and C.
		report.setSynchronizedRequirementsCount((int) fetchedKeys.stream().filter(extenders::containsKey).count());
		report.setUnprocessedRequirementsCount(unprocessedIssues.size());
		if (synchronisation.isSprintSynchronisationEnable()) {
			synchroniseSprints(synchronisation, client, perimeterType, extenders, report, collector);
		}
		// Reached only when every earlier step, sprints included, returned without an exception.
		report.setStatus(SynchronisationStatus.SUCCESS);

		try {
			synchronisation.setSynchronizedAndUnprocessedCounts(report);
		} catch (IOException ex) {
			// Unchecked, so the exception can leave the transaction callback and makes the run
			// roll back.
			throw new UncheckedIOException(ex);
		}
		// Plain setters on the managed entity; they reach the database when newTransaction
		// commits.
		sync.setLastSyncDate(start);
		sync.setLastSuccessfulSyncDate(start);
		sync.setLastSynchronisationStatus(report.getStatus());
		sync.setSynchronisationStatus(report.getStatus());
	}

	/**
	 * Reads again an issue the synchronisation no longer selects; empty when it cannot be read
	 * (deleted, moved out of reach, or GitLab failing), so that its requirement is not moved.
	 */
	private static Optional<GitLabIssue> fetchIssue(GitLabClient client, IssueFetchResult fetched, String remoteKey) {
		try {
			return client.fetchGitLabIssue(fetched.instanceType(), remoteKey, client);
		} catch (GraphqlClientException ex) {
			LOGGER.warn("Could not read GitLab issue {}: {}", remoteKey, ex.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Creates or updates a sprint, in the sprint group named by the sprint path, for each iteration
	 * or milestone of the perimeter, and plans in it the requirements of its issues among those the
	 * sprint selection holds. An issue whose requirement the synchronisation has not made is an
	 * unprocessed sprint ticket.
	 */
	private void synchroniseSprints(GitLabRemoteSynchronisation synchronisation, GitLabClient client, PerimeterType perimeterType,
									Map<String, RequirementSyncExtender> extenders, SynchronisationReport report,
									GitLabIssueCollector collector) {
		gitLabPerimeterService.checkIfMaxNumberOfIssuesInPerimeterExceeded(synchronisation, true);
		// The sprint selection is fetched apart from the main one; its issues are also collected
		// for the reporting.
		List<GitLabIssue> sprintIssues = fetchIssues(client, synchronisation, perimeterType, true).issues();
		collector.addIssues(sprintIssues);
		RemoteSynchronisation sync = synchronisation.getRemoteSynchronisation();
		// Looked up or created once per run and shared by every sprint below.
		Long sprintGroupId = findOrCreateSprintGroup(sync.getProject(), synchronisation.getSprintSynchronisationPath());
		RemoteRequirementFinder finder = remoteRequirementFinderFactory.create();

		for (SprintToCreate sprintToCreate : synchronizedSprintService.getSprintsToCreate(synchronisation)) {
			Sprint sprint = createOrUpdateSprint(synchronisation, sprintToCreate, sprintGroupId);
			// Each sprint scans all sprint issues, keeping those whose iteration or milestone
			// matches it.
			List<GitLabIssue> issuesOfSprint = sprintIssues.stream()
				.filter(issue -> isInSprint(synchronisation, issue, sprintToCreate))
				.toList();
			RemoteRequirementFinder.Result result = finder.findSprintReqVersionsToUpdate(issuesOfSprint, sync.getId(), sprint.getId());
			int synchronisedTickets = 0;
			for (GitLabIssue issue : issuesOfSprint) {
				String key = GitLabEntityHelper.getKey(issue);
				RequirementSyncExtender requirementExtender = extenders.get(key);
				// An issue with no extender here has no requirement from this synchronisation, and
				// it is counted as unprocessed below.
				if (requirementExtender == null) {
					continue;
				}
				// toCreate issues get a new link from the sprint to the requirement's current
				// version. toUpdate issues get their remote update date refreshed. Any other issue
				// with an extender still counts as synchronised.
				if (result.toCreate.contains(issue)) {
					entityManager.persist(new SprintRequirementSyncExtender(sprint, sync,
						requirementExtender.getRequirement().getCurrentVersion(), key, issue.getUpdatedAt()));
				} else if (result.toUpdate.contains(issue)) {
					result.knownSprintReqVersionExtenders.get(key).setRemoteLastUpdated(issue.getUpdatedAt());
				}
				synchronisedTickets++;
			}
			report.addToSynchronizedSprintTicketsCount(synchronisedTickets);
			// For 5 issues in a sprint, 3 of them with extenders, this adds 3 synchronised and 2
			// unprocessed tickets.
			report.addToUnprocessedSprintTicketsCount(issuesOfSprint.size() - synchronisedTickets);
		}
	}

	/**
	 * Updates the sprint already made for the GitLab sprint by this synchronisation, or creates it.
	 */
	private Sprint createOrUpdateSprint(GitLabRemoteSynchronisation synchronisation, SprintToCreate sprintToCreate, Long sprintGroupId) {
		// Ordered by id, so when duplicates exist the oldest sprint is the one updated.
		List<Sprint> existing = entityManager.createQuery(
				"select s from Sprint s where s.remoteSynchronisation.id = :syncId and s.remoteSprintId = :remoteSprintId order by s.id",
				Sprint.class)
			.setParameter("syncId", synchronisation.getId())
			.setParameter("remoteSprintId", sprintToCreate.getId())
			.getResultList();
		if (!existing.isEmpty()) {
			return synchronizedSprintService.createOrUpdateSquashSprint(sprintToCreate, existing.getFirst(), synchronisation, sprintGroupId);
		}
		// A null existing sprint asks the sprint service to create one.
		return synchronizedSprintService.createOrUpdateSquashSprint(sprintToCreate, null, synchronisation, sprintGroupId);
	}

	private static boolean isInSprint(GitLabRemoteSynchronisation synchronisation, GitLabIssue issue, SprintToCreate sprint) {
		String remoteId;
		// The ITERATION hierarchy matches on the iteration's id; every other hierarchy matches on
		// the milestone's id.
		if (synchronisation.getSyncedRequirementHierarchy() == SyncedRequirementHierarchy.ITERATION) {
			remoteId = issue.getIteration() == null ? null : issue.getIteration().getId();
		} else {
			remoteId = issue.getMilestone() == null ? null : issue.getMilestone().getId();
		}
		// An issue without the iteration or milestone used here belongs to no sprint.
		return remoteId != null && SynchronizedSprintService.extractIdFromGitLabId(remoteId) == sprint.getId();
	}

	/**
	 * The sprint group of the project named by the last element of the sprint path; created when
	 * the project has none of that name.
	 */
	private Long findOrCreateSprintGroup(Project project, String sprintSynchronisationPath) {
		List<String> names = PathUtils.splitPath(sprintSynchronisationPath);
		// Only the last path element is used as the group name, and groups are matched within the
		// project.
		String name = names.getLast();
		List<SprintGroup> groups = entityManager.createQuery(
				"select g from SprintGroup g where g.project.id = :projectId and g.name = :name order by g.id", SprintGroup.class)
			.setParameter("projectId", project.getId())
			.setParameter("name", name)
			.getResultList();
		if (!groups.isEmpty()) {
			// With several groups of that name, the one with the lowest id is used.
			return groups.getFirst().getId();
		}
		SprintGroup group = new SprintGroup(project, name);
		entityManager.persist(group);
		return group.getId();
	}

	/**
	 * Reads the issues the synchronisation selects (its sprint selection when {@code forSprints}):
	 * a board's issues for a board selection, the perimeter's filtered issues otherwise.
	 */
	private static IssueFetchResult fetchIssues(GitLabClient client, GitLabRemoteSynchronisation synchronisation,
												PerimeterType perimeterType, boolean forSprints) {
		// The sprint selection has its own select type, read through a static helper; the main
		// selection uses the entity's select type.
		String selectType = forSprints
			? GitLabRemoteSynchronisation.getSprintSelectType(synchronisation.getRemoteSynchronisation())
			: synchronisation.getRemoteSynchronisation().getSelectType();
		// Compared by constant name; a null select type counts as a perimeter selection.
		boolean board = GitLabRemoteSelectType.BOARD.name().equals(selectType);
		// Any perimeter type other than PROJECT is read through the group client.
		if (perimeterType == PerimeterType.PROJECT) {
			return board ? client.getProjectClient().getBoardIssues(synchronisation, forSprints)
				: client.getProjectClient().getProjectIssues(synchronisation, forSprints);
		}
		return board ? client.getGroupClient().getBoardIssues(synchronisation, forSprints)
			: client.getGroupClient().getIssues(synchronisation, forSprints);
	}

	// ---- previews

	/**
	 * Builds, without storing it, the synchronisation the form describes in the project: name,
	 * server, selection and GitLab options, with its sprint part when the form has one.
	 *
	 * @throws IllegalArgumentException when the project or the server does not exist
	 */
	public GitLabRemoteSynchronisation newSynchronisation(long projectId, CreateSynchronisationModel model) {
		Project project = entityManager.find(Project.class, projectId);
		// A form without a server id leads to the IllegalArgumentException below.
		BugTracker server = model.getServerId() == null ? null : entityManager.find(BugTracker.class, model.getServerId());
		if (project == null || server == null) {
			throw new IllegalArgumentException("Unknown project " + projectId + " or server " + model.getServerId());
		}
		RemoteSynchronisation sync = new RemoteSynchronisation();
		sync.setKind(ObleLixPlugin.PLUGIN_ID);
		sync.setName(model.getName());
		sync.setProject(project);
		sync.setServer(server);
		sync.setSelectType(model.getRemoteSelectType());
		// The select value is kept only for a board selection and cleared for any other type.
		sync.setSelectValue(GitLabRemoteSelectType.BOARD.name().equals(model.getRemoteSelectType()) ? model.getRemoteSelectValue() : null);
		sync.setSynchronisationEnable(model.isEnabled());
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(sync);
		try {
			model.applyMainPartTo(synchronisation);
			if (model.hasSprintPart()) {
				model.applySprintPartTo(synchronisation);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return synchronisation;
	}

	/**
	 * @return the issues the synchronisation described by the form would import now
	 */
	@Transactional(readOnly = true)
	public List<GitLabIssue> simulateNewSynchronisation(long projectId, CreateSynchronisationModel model) {
		// Reuses the form validation of newSynchronisation; the readOnly transaction persists
		// nothing, and nothing is imported.
		GitLabRemoteSynchronisation synchronisation = newSynchronisation(projectId, model);
		GitLabClient client = gitLabClientProvider.getGitLabClient(model.getServerId());
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, model.getPerimeter());
		return fetchIssues(client, synchronisation, perimeterType, false).issues();
	}

	/**
	 * @return the sprints the synchronisation described by the form would create now (none for FLAT
	 * and TREE hierarchies), each with the issues of its sprint selection; their status is the GitLab
	 * state
	 */
	@Transactional(readOnly = true)
	public List<SprintToCreate> simulateNewSprintSynchronisation(long projectId, CreateSynchronisationModel model) {
		GitLabRemoteSynchronisation synchronisation = newSynchronisation(projectId, model);
		List<SprintToCreate> sprints = synchronizedSprintService.getSprintsToCreate(synchronisation);
		// Without a sprint part, or with no sprints, the sprints are returned without reading
		// their issues.
		if (sprints.isEmpty() || !model.hasSprintPart()) {
			return sprints;
		}
		GitLabClient client = gitLabClientProvider.getGitLabClient(model.getServerId());
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, model.getPerimeter());
		List<GitLabIssue> sprintIssues = fetchIssues(client, synchronisation, perimeterType, true).issues();
		sprints.forEach(sprint -> sprint.setGitLabIssues(sprintIssues.stream()
			.filter(issue -> isInSprint(synchronisation, issue, sprint))
			.toList()));
		return sprints;
	}

	// ---- error logs

	/**
	 * @return the path of the error log of the synchronisation's last run when that run failed, or
	 * null
	 */
	public String getSyncErrorLogPath(Long syncId) {
		Path log = errorLogPath(syncId);
		// Only a failed last run leaves a regular file here, since a successful run deletes it.
		return Files.isRegularFile(log) ? log.toAbsolutePath().toString() : null;
	}

	private Path errorLogPath(Long syncId) {
		String folder = environment.getProperty(ERROR_LOG_DIR_PROPERTY);
		// Example: with the setting unset or blank, synchronisation 7 logs to
		// <java.io.tmpdir>/oblelix-sync-errors/synchronisation-7.log.
		Path directory = folder == null || folder.isBlank()
			? Path.of(System.getProperty("java.io.tmpdir"), "oblelix-sync-errors")
			: Path.of(folder);
		return directory.resolve("synchronisation-" + syncId + ".log");
	}

	private void writeErrorLog(Long syncId, Date start, Exception failure) {
		StringWriter text = new StringWriter();
		try (PrintWriter writer = new PrintWriter(text)) {
			// %tF, %<tT and %<tz print the date, the time and the numeric zone offset of start,
			// with %< reusing the same argument.
			writer.printf("GitLab synchronisation %d started %tFT%<tT%<tz failed:%n", syncId, start);
			failure.printStackTrace(writer);
		}
		Path log = errorLogPath(syncId);
		try {
			Files.createDirectories(log.getParent());
			// Creates the file or replaces the previous run's log; the parent folder is made
			// beforehand if missing.
			Files.writeString(log, text.toString(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			LOGGER.warn("Could not write the error log {}", log, ex);
		}
	}

	private void deleteErrorLog(Long syncId) {
		try {
			// No error when the log is absent, which is the usual case after a successful run.
			Files.deleteIfExists(errorLogPath(syncId));
		} catch (IOException ex) {
			LOGGER.warn("Could not delete the error log of synchronisation {}", syncId, ex);
		}
	}

	private RemoteSynchronisation findSynchronisation(Long syncId) {
		RemoteSynchronisation sync = entityManager.find(RemoteSynchronisation.class, syncId);
		// Synchronisations of another plugin kind are rejected; inside the run's transaction this
		// leads to the failure path.
		if (sync == null || !ObleLixPlugin.PLUGIN_ID.equals(sync.getKind())) {
			throw new IllegalArgumentException("No GitLab synchronisation with id " + syncId);
		}
		return sync;
	}
}
