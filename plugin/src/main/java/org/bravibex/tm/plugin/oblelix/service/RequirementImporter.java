/*
 * Turns a batch of GitLab issues into requirement import instructions, runs them, then creates or
 * refreshes the sync extender that links each requirement to its issue. importGitLabIssues asks
 * the finder which issues need work and which are already linked, prepares the root and sub
 * folders, preloads paths and milestone labels for requirements being updated, and builds one
 * CREATE or UPDATE instruction per issue. processInstructions executes them all through the
 * container against the facility. It then walks the results in issue order: failed instructions
 * are only logged, a created requirement gets a new persisted extender, and an updated one may be
 * moved and has its extender refreshed.
 */
package org.bravibex.tm.plugin.oblelix.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.plugin.oblelix.domain.GitLabEntityHelper;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.service.finder.RemoteRequirementFinder;
import org.bravibex.tm.plugin.oblelix.service.finder.RemoteRequirementFinderFactory;
import org.bravibex.tm.service.importer.ImportMode;
import org.bravibex.tm.service.importer.ImportStatus;
import org.bravibex.tm.service.importer.LogEntry;
import org.bravibex.tm.service.internal.batchimport.FacilityImpl;
import org.bravibex.tm.service.internal.batchimport.LogTrain;
import org.bravibex.tm.service.internal.batchimport.instruction.RequirementVersionInstruction;
import org.bravibex.tm.service.internal.batchimport.instruction.container.RequirementVersionInstructionContainer;
import org.bravibex.tm.service.internal.batchimport.instruction.targets.RequirementTarget;
import org.bravibex.tm.service.internal.batchimport.instruction.targets.RequirementVersionTarget;
import org.bravibex.tm.service.internal.library.EntityPathHeaderService;
import org.bravibex.tm.service.internal.repository.MilestoneDao;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * Service in charge of importing requirements in bulk
 *
 */
@Scope("prototype")
@Component("squash.tm.plugin.oblelix.RequirementImporter")
@Transactional
@SuppressWarnings("javadoc")
public class RequirementImporter {

	private static final Logger LOGGER = LoggerFactory.getLogger(RequirementImporter.class);

	private final RemoteRequirementFinderFactory remoteRequirementFinderFactory;
	private final FacilityImpl facility;
	private final InternationalizationHelper internationalizationHelper;
	private final RequirementMover requirementMover;
	private final EntityPathHeaderService pathService;
	private final MilestoneDao milestoneDao;
	private final FieldMappingService fieldMappingService;
	private final SynchronizedFolderService synchronizedFolderService;

	/**
	 * Used only to persist extenders built for newly created requirements.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Lookup tables loaded once per import for the requirements that will be updated, so building
	 * each update instruction needs no query of its own. getPath gives null for an id it was not
	 * loaded with, and getMilestoneLabels gives an empty list.
	 */
	private record UpdateDataCache(
		Map<Long, String> requirementPaths,
		Map<Long, List<String>> milestoneLabelsByRequirement
	) {

		public String getPath(Long requirementId) {
			return this.requirementPaths.get(requirementId);
		}

		public List<String> getMilestoneLabels(Long requirementId) {
			return this.milestoneLabelsByRequirement.getOrDefault(requirementId, Collections.emptyList());
		}
	}

	public RequirementImporter(
		RemoteRequirementFinderFactory remoteRequirementFinderFactory,
		FacilityImpl facility,
		InternationalizationHelper internationalizationHelper,
		RequirementMover requirementMover,
		EntityPathHeaderService pathService,
		MilestoneDao milestoneDao,
		SynchronizedFolderService synchronizedFolderService,
		FieldMappingService fieldMappingService) {
		this.remoteRequirementFinderFactory = remoteRequirementFinderFactory;
		this.facility = facility;
		this.internationalizationHelper = internationalizationHelper;
		this.requirementMover = requirementMover;
		this.pathService = pathService;
		this.milestoneDao = milestoneDao;
		this.synchronizedFolderService = synchronizedFolderService;
		this.fieldMappingService = fieldMappingService;
	}


	public void importGitLabIssues(List<GitLabIssue> gitLabIssues, GitLabRemoteSynchronisation gitLabRemoteSynchronisation) {

		// The finder result drives everything below: which issues are handled at all, and whether
		// a handled issue becomes an update (its key is known) or a creation.
		RemoteRequirementFinder.Result finderResult = remoteRequirementFinderFactory.create().findRemoteRequirementsToUpdate(gitLabIssues, gitLabRemoteSynchronisation.getRemoteSynchronisation().getId());

		Long rootFolderId = prepareRootFolder(gitLabRemoteSynchronisation);

		// The root folder path is resolved once and reused for every new requirement path and
		// every move check in this import.
		String rootFolderPath = requirementMover.getFolderPath(rootFolderId);

		prepareSubFolders(gitLabRemoteSynchronisation, gitLabIssues);

		UpdateDataCache updateDataCache = getUpdateCache(finderResult);

		// A LinkedHashMap keeps the order of the issues, so the instructions execute and the
		// extenders are handled in that order.
		Map<RequirementVersionInstruction, GitLabIssue> instructions = new LinkedHashMap<>();
		// Creating instructions
		for (GitLabIssue gitLabIssue : gitLabIssues) {
			// Issues the finder reports as needing nothing get no instruction, so their
			// requirements and extenders are left untouched.
			if (finderResult.shouldUpdateOrCreate(gitLabIssue)) {
				RequirementVersionInstruction instruction = buildInstruction(gitLabIssue, finderResult, gitLabRemoteSynchronisation, rootFolderPath, updateDataCache);
				instructions.put(instruction, gitLabIssue);
			}
		}

		processInstructions(gitLabRemoteSynchronisation, instructions, rootFolderPath, finderResult);
	}

	/**
	 * Loads paths and milestone labels only for the ids the finder marked for update; with none,
	 * both services are skipped and empty maps are used.
	 */
	private UpdateDataCache getUpdateCache(RemoteRequirementFinder.Result finderResult) {
		Set<Long> updatedRequirementIds = finderResult.getToUpdateRequirementIds();

		if (updatedRequirementIds.isEmpty()) {
			return new UpdateDataCache(Collections.emptyMap(), Collections.emptyMap());
		}
		return new UpdateDataCache(
			pathService.buildRequirementPathsByIds(updatedRequirementIds),
			milestoneDao.findRequirementMilestoneLabelsByReqIds(updatedRequirementIds)
		);
	}

	/**
	 * Order matters: extenders are handled only after every instruction has executed, because only
	 * then does an instruction carry its status and can it answer hasCriticalErrors.
	 */
	private void processInstructions(GitLabRemoteSynchronisation gitLabRemoteSynchronisation, Map<RequirementVersionInstruction, GitLabIssue> instructions, String rootFolderPath, RemoteRequirementFinder.Result finderResult) {
		// ok that's a special constructor, it will accept the list as it is
		RequirementVersionInstructionContainer container = new RequirementVersionInstructionContainer(new ArrayList<>(instructions.keySet()));
		// ok run the import. from that point on, the instructions will have
		// status messages and can answer to 'hasCriticalErrors'
		container.executeInstructions(facility, gitLabRemoteSynchronisation.getProject());

		// then let's deal with the extenders
		for (Map.Entry<RequirementVersionInstruction, GitLabIssue> entry : instructions.entrySet()) {
			RequirementVersionInstruction instruction = entry.getKey();
			GitLabIssue gitLabIssue = entry.getValue();

			// A failed instruction gets no extender work, neither creation nor update nor move.
			if (instruction.hasCriticalErrors()) {
				logCriticalErrors(instruction.getLogTrain());
				continue;
			}

			// The mode was fixed when the instruction was built, so CREATE here means the issue
			// key was unknown to the finder.
			if (instruction.getMode() == ImportMode.CREATE) {
				processExtenderCreation(instruction, gitLabIssue, gitLabRemoteSynchronisation);
				continue;
			}

			processExtenderUpdate(instruction, gitLabIssue, gitLabRemoteSynchronisation, rootFolderPath, finderResult);
		}
	}

	private void processExtenderUpdate(RequirementVersionInstruction instruction, GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, String rootFolderPath, RemoteRequirementFinder.Result finderResult) {
		// Found again by the issue key; update instructions are built only for keys the finder
		// knows, so an extender is expected here.
		RequirementSyncExtender syncExtender = finderResult.knownExtenders.get(GitLabEntityHelper.getKey(gitLabIssue));

		String currentRequirementPath = instruction.getSourcePath();

		// The move runs after the instruction has executed, so the requirement's data is updated
		// at its old place first and moved afterwards.
		moveExistingRequirementIfNeeded(gitLabIssue, gitLabRemoteSynchronisation, syncExtender, rootFolderPath, currentRequirementPath);

		LogTrain logs = instruction.getLogTrain();
		logTrace("Import went with no critical errors (%s entries)".formatted(logs.getEntries().size()));

		// Rewrites the extender's remote fields, including the remote last-updated date, from the
		// current issue.
		updateSyncExtender(syncExtender, gitLabIssue, gitLabRemoteSynchronisation);
	}

	/**
	 * Reached only for CREATE instructions without critical errors; it adds the extender to the
	 * requirement that the import built.
	 */
	public void processExtenderCreation(RequirementVersionInstruction instruction, GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation) {
		LogTrain logs = instruction.getLogTrain();
		logTrace("Import went with no critical errors (%s entries)".formatted(logs.getEntries().size()));
		createSyncExtender(instruction, gitLabIssue, gitLabRemoteSynchronisation);
	}

	private Long prepareRootFolder(GitLabRemoteSynchronisation gitLabRemoteSynchronisation) {
		return this.synchronizedFolderService.prepareRootTargetFolder(gitLabRemoteSynchronisation.getRemoteSynchronisation());
	}

	private void prepareSubFolders(GitLabRemoteSynchronisation gitLabRemoteSynchronisation, List<GitLabIssue> gitLabIssues) {
		this.synchronizedFolderService.prepareSubFolders(gitLabRemoteSynchronisation, gitLabIssues);
	}

	/**
	 * A known issue key leads to an UPDATE instruction at the requirement's current path; any
	 * other key leads to a CREATE instruction at a path built from the issue.
	 */
	private RequirementVersionInstruction buildInstruction(GitLabIssue gitLabIssue, RemoteRequirementFinder.Result finderResult, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, String rootFolderPath, UpdateDataCache updateCache) {

		boolean isKnownSyncExtender = finderResult.isKnownSyncExtender(GitLabEntityHelper.getKey(gitLabIssue));

		if (isKnownSyncExtender) {
			return createUpdateInstruction(gitLabIssue, gitLabRemoteSynchronisation, finderResult, updateCache);
		} else {
			return createCreateInstruction(gitLabIssue, gitLabRemoteSynchronisation, rootFolderPath);
		}
	}

	private RequirementVersionInstruction createCreateInstruction(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, String rootFolderPath) {
		// The path is derived from the issue under the root folder; a slash in the title is
		// escaped, so "Login/Logout" stays one name, "Login\/Logout".
		String newRequirementPath = requirementMover.buildRequirementPath(gitLabRemoteSynchronisation, gitLabIssue, rootFolderPath);

		RequirementVersionInstruction instruction = createBaseInstruction(gitLabIssue, gitLabRemoteSynchronisation, newRequirementPath);
		instruction.setMode(ImportMode.CREATE);

		logTrace("attempting to create requirement version '" + instruction.getTarget().getPath() + "'");
		return instruction;
	}

	/**
	 * The target path is the requirement's current path taken from the cache, not the desired one,
	 * so the update hits the existing node; any move is left to processExtenderUpdate. The
	 * requirement's existing milestone labels are passed on; with none, an empty array is passed.
	 */
	private RequirementVersionInstruction createUpdateInstruction(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, RemoteRequirementFinder.Result finderResult, UpdateDataCache updateCache) {
		RequirementSyncExtender syncExtender = finderResult.knownExtenders.get(GitLabEntityHelper.getKey(gitLabIssue));
		Long requirementId = syncExtender.getRequirement().getId();

		String currentRequirementPath = updateCache.getPath(requirementId);

		RequirementVersionInstruction instruction = createBaseInstruction(gitLabIssue, gitLabRemoteSynchronisation, currentRequirementPath);
		instruction.setMode(ImportMode.UPDATE);
		// Labels come from the preloaded cache, so no milestone query runs per issue.
		instruction.setMilestones(updateCache.getMilestoneLabels(requirementId).toArray(String[]::new));

		logTrace("attempting to update requirement version '" + currentRequirementPath + "' with new data");
		return instruction;
	}

	/**
	 * Nothing happens when the desired path already equals the current one. Otherwise the shared
	 * helper decides, and both flags are passed as true here, which differs from the call in
	 * RequirementMover, where the first is false and the last reflects remote changes.
	 */
	private void moveExistingRequirementIfNeeded(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, RequirementSyncExtender syncExtender, String rootFolderPath, String currentRequirementPath) {

		String desiredRequirementPath = requirementMover.buildRequirementPath(gitLabRemoteSynchronisation, gitLabIssue, rootFolderPath);

		boolean requirementHasDesiredPath = desiredRequirementPath.equals(currentRequirementPath);

		if (!requirementHasDesiredPath) {
			boolean shouldMoveRequirement = RequirementHierarchyHelper.shouldMoveSyncedRequirement(gitLabRemoteSynchronisation, rootFolderPath, currentRequirementPath, true, gitLabIssue, true);
			if (shouldMoveRequirement) {
				requirementMover.updateRequirementPath(gitLabIssue, gitLabRemoteSynchronisation, syncExtender, rootFolderPath);
			}
		}
	}

	/**
	 * Builds an in-memory version numbered 1 whose fields and custom field values come from the
	 * issue through the field mappings, wrapped in a target that carries the path, the issue key
	 * and the synchronisation id.
	 */
	private RequirementVersionInstruction createBaseInstruction(GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation, String requirementPath) {

		RequirementVersion version = new RequirementVersion();
		version.setVersionNumber(1);
		// The requirement object is not kept here; createSyncExtender later reaches it through the
		// version.
		new Requirement(version);

		Long projectId = gitLabRemoteSynchronisation.getRemoteSynchronisation().getProject().getId();

		CustomFieldValueCollection customFieldValueCollection = new CustomFieldValueCollection();

		// Must run before the instruction is built, since it fills both the version and the custom
		// field collection copied just below.
		populate(gitLabRemoteSynchronisation, projectId, version, gitLabIssue, customFieldValueCollection);

		RequirementTarget requirementTarget = new RequirementTarget(requirementPath);
		requirementTarget.setRemoteKey(GitLabEntityHelper.getKey(gitLabIssue));
		requirementTarget.setRemoteSynchronisationId(gitLabRemoteSynchronisation.getRemoteSynchronisation().getId());

		// Built with no version number; it is set to 1 at the end, matching the version built
		// above.
		RequirementVersionTarget requirementVersionTarget = new RequirementVersionTarget(requirementTarget, null);

		RequirementVersionInstruction instruction = new RequirementVersionInstruction(requirementVersionTarget, version);
		// let's add the custom fields, we know that the instruction will
		// do the housekeeping (remove, add, etc)
		for (Map.Entry<String, String> cuf : customFieldValueCollection.entrySet()) {
			instruction.addCustomField(cuf.getKey(), cuf.getValue());
		}
		requirementVersionTarget.setVersion(1);
		return instruction;
	}

	/**
	 * Note : this method will also collect the custom field values, storing them into the customFieldValueCollection
	 *
	 * @param gitLabRemoteSynchronisation to read the mappings
	 * @param projectId                   current project id
	 * @param version                     the version
	 * @param gitLabIssue                 the issue
	 * @param customFieldValueCollection  the collection of custom field values
	 */
	private void populate(GitLabRemoteSynchronisation gitLabRemoteSynchronisation, Long projectId, RequirementVersion version, GitLabIssue gitLabIssue, CustomFieldValueCollection customFieldValueCollection) {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Parsing issue '%s'".formatted(gitLabIssue.getId()));
		}

		fieldMappingService.processFieldMappings(gitLabRemoteSynchronisation, projectId, version, gitLabIssue, customFieldValueCollection);
	}

	/**
	 * Expects a requirement without an extender and throws otherwise. The extender's fields are
	 * filled first, then both sides of the link are set before persisting.
	 */
	private void createSyncExtender(RequirementVersionInstruction instruction, GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation) {
		Requirement requirement = instruction.getRequirementVersion().getRequirement();

		if (requirement.getSyncExtender() != null) {
			throw new IllegalArgumentException("this was supposed to be a new requirement !");
		}

		RequirementSyncExtender extender = new RequirementSyncExtender();
		updateSyncExtender(extender, gitLabIssue, gitLabRemoteSynchronisation);

		requirement.setSyncExtender(extender);
		extender.setRequirement(requirement);

		entityManager.persist(extender);
	}

	/**
	 * Used for new and existing extenders alike. Every field is set before the URL step, so a
	 * malformed URL only leaves the remote URL unchanged (unset for a new extender) and is logged
	 * at trace level; no exception leaves this method.
	 */
	private void updateSyncExtender(RequirementSyncExtender extender, GitLabIssue gitLabIssue, GitLabRemoteSynchronisation gitLabRemoteSynchronisation) {

		String url = gitLabIssue.getWebUrl();
		String issueKey = GitLabEntityHelper.getKey(gitLabIssue);

		extender.setServer(gitLabRemoteSynchronisation.getRemoteSynchronisation().getServer());
		extender.setRemoteProjectId(gitLabIssue.getProjectId().toString());
		extender.setRemoteSynchronisation(gitLabRemoteSynchronisation.getRemoteSynchronisation());
		extender.setRemoteReqId(issueKey);
		extender.setRemoteLastUpdated(gitLabIssue.getUpdatedAt());
		try {
			extender.setRemoteUrl(new URL(url));
		} catch (MalformedURLException e) {
			logTrace("could not set url correctly for issue '" + issueKey + "', offending url being '" + url + "'");
		}
	}

	/**
	 * Reports only FAILURE entries. Each message is resolved in the fallback locale, with the
	 * error key itself as the default text. The cast expects every failing entry's target to be a
	 * RequirementVersionTarget.
	 */
	private void logCriticalErrors(LogTrain logs) {
		// nothing to do if logs are disabled
		if (!isLogEnabled()) {
			return;
		}

		logTrace("Some critical errors occurred during requirement import :");

		for (LogEntry log : logs.getEntries()) {
			if (log.getStatus() == ImportStatus.FAILURE) {
				RequirementVersionTarget target = (RequirementVersionTarget) log.getTarget();
				String localeMessage = internationalizationHelper.getMessage(log.getI18nError(),
					log.getErrorArgs(),
					log.getI18nError(),
					LocaleWithFallback.getLocaleWithFallback());
				logTrace(target.getPath() + " : " + localeMessage);
			}
		}
	}

	private boolean isLogEnabled() {
		return LOGGER.isTraceEnabled();
	}

	private void logTrace(String message) {
		if (isLogEnabled()) {
			LOGGER.trace(message);
		}
	}

	/**
	 * Holds custom field values by code; setting a code twice keeps the last value. getValues and
	 * getCustomFieldValues return the same live map, not a copy.
	 */
	@SuppressWarnings("unused")
	static class CustomFieldValueCollection {
		private final Map<String, String> customFieldValues = new HashMap<>();

		void setValue(String code, String value) {
			customFieldValues.put(code, value);
		}

		Iterable<Map.Entry<String, String>> entrySet() {
			return customFieldValues.entrySet();
		}

		public Map<String, String> getValues() {
			return customFieldValues;
		}

		public Map<String, String> getCustomFieldValues() {
			return customFieldValues;
		}
	}
}
