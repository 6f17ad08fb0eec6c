package org.bravibex.tm.plugin.oblelix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.controller.dto.SynchronisationDto;
import org.bravibex.tm.plugin.oblelix.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.oblelix.domain.BuiltinSquashField;
import org.bravibex.tm.plugin.oblelix.domain.FieldMapping;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PersistedConfiguration;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;
import org.bravibex.tm.plugin.oblelix.exception.FieldMappingAlreadyExistsException;
import org.bravibex.tm.plugin.oblelix.exception.GitLabPerimeterRequestException;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.exception.InvalidGitLabPerimeterException;
import org.bravibex.tm.plugin.oblelix.exception.MaxItemPerSyncException;
import org.bravibex.tm.plugin.oblelix.exception.NoCredentialsException;
import org.bravibex.tm.plugin.oblelix.exception.UnauthorisedCufMappingException;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.repository.PluginRequirementDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;

/**
 * Changes the plug-in's configuration: the synchronisations of a project (their GitLab options
 * through GitLabRemoteSynchronisation, their sprint part and its label mappings) and the project's
 * own settings (field mappings, YAML value mappings, test reporting), stored in the project's
 * plug-in configuration under the keys UserConfigurationService reads.
 */
@Service("squash.tm.plugin.oblelix.ConfigurationService")
@Transactional
public class ConfigurationService {

	/**
	 * Key, in a project's plug-in configuration, of the id of the template whose settings were last
	 * copied to the project: the project's configuration is then bound to that template.
	 */
	public static final String BOUND_TEMPLATE_ID = "boundTemplateId";

	private final GitLabClientProvider gitLabClientProvider;
	private final GitLabPerimeterService gitLabPerimeterService;
	private final UserConfigurationService userConfigurationService;
	private final GenericProjectManagerService projectManager;
	private final SynchronisationService synchronisationService;
	private final PluginRequirementDao pluginRequirementDao;
	private final ObjectMapper objectMapper;

	@PersistenceContext
	private EntityManager entityManager;

	public ConfigurationService(GitLabClientProvider gitLabClientProvider, GitLabPerimeterService gitLabPerimeterService,
								UserConfigurationService userConfigurationService, GenericProjectManagerService projectManager,
								SynchronisationService synchronisationService,
								PluginRequirementDao pluginRequirementDao, ObjectMapper objectMapper) {
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.userConfigurationService = userConfigurationService;
		this.projectManager = projectManager;
		this.synchronisationService = synchronisationService;
		this.pluginRequirementDao = pluginRequirementDao;
		this.objectMapper = objectMapper;
	}

	// ---- synchronisations

	/**
	 * Creates a synchronisation of the project from a validated form, with its sprint part when the
	 * form has one, after the checks of {@link #validateFormStepOne}.
	 *
	 * @throws NoCredentialsException          when no known server is given or it has no credentials
	 * @throws InvalidGitLabPerimeterException when the perimeter is neither a project nor a group
	 * @throws GitLabPerimeterRequestException when GitLab could not be asked
	 * @throws MaxItemPerSyncException         when a selection holds too many issues
	 */
	public SynchronisationDto createNewSynchronisation(long projectId, CreateSynchronisationModel model) {
		validateFormStepOne(projectId, model);
		GitLabRemoteSynchronisation synchronisation = synchronisationService.newSynchronisation(projectId, model);
		// storeSprintState and toDto key their entries by the synchronisation's id, so the entity
		// is persisted before either of them runs.
		entityManager.persist(synchronisation.getRemoteSynchronisation());
		if (model.hasSprintPart()) {
			storeSprintState(synchronisation.getRemoteSynchronisation(), model);
		}
		return toDto(synchronisation.getRemoteSynchronisation());
	}

	/**
	 * Adds sprint synchronisation to a synchronisation from the sprint part of the form.
	 *
	 * @throws MaxItemPerSyncException when the sprint selection holds more issues than allowed
	 */
	public SynchronisationDto createNewSprintSynchronisation(long syncId, CreateSynchronisationModel model) {
		return updateSprintSynchronisation(syncId, model);
	}

	/**
	 * Replaces the sprint part of a synchronisation (path, selection, filters, label mappings and
	 * display state) with the one of the form, turning sprint synchronisation on.
	 *
	 * @throws MaxItemPerSyncException when the sprint selection holds more issues than allowed
	 */
	public SynchronisationDto updateSprintSynchronisation(long syncId, CreateSynchronisationModel model) {
		RemoteSynchronisation sync = findSynchronisation(syncId);
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(sync);
		// The sprint part is applied before the issue count so that the count covers the new
		// selection. Nothing declares the check's exception, so it is unchecked; the transaction
		// then rolls back and the sprint state below is never stored.
		write(() -> model.applySprintPartTo(synchronisation));
		gitLabPerimeterService.checkIfMaxNumberOfIssuesInPerimeterExceeded(synchronisation, true);
		storeSprintState(sync, model);
		return toDto(sync);
	}

	/**
	 * Turns sprint synchronisation off and forgets the sprint part and its label mappings. Sprints
	 * already created stay.
	 */
	public SynchronisationDto deleteSprintSynchronisation(long syncId) {
		RemoteSynchronisation sync = findSynchronisation(syncId);
		write(() -> new GitLabRemoteSynchronisation(sync).removeSprintSynchronisation());
		updatePersistedConfiguration(sync.getProject().getId(), persisted -> {
			persisted.getMappingsBySyncIds().remove(sync.getId());
			persisted.getDisplayStateBySyncId().remove(sync.getId());
		});
		return toDto(sync);
	}

	/**
	 * Sets whether the synchronisation labels its issues with their test status, and the prefix of
	 * those labels.
	 */
	public SynchronisationDto updateSynchronisationReporting(long syncId, boolean statusLabelEnabled, String statusLabelPrefix) {
		RemoteSynchronisation sync = findSynchronisation(syncId);
		GitLabRemoteSynchronisation synchronisation = new GitLabRemoteSynchronisation(sync);
		write(() -> {
			synchronisation.setStatusLabelEnabled(statusLabelEnabled);
			synchronisation.setStatusLabelPrefix(statusLabelPrefix);
		});
		return toDto(sync);
	}

	/**
	 * Checks the first step of the form against GitLab: the server has credentials, the perimeter is
	 * a project or group path, and, when the form already tells its selection, the selection holds
	 * no more issues than the max-items-per-sync setting allows (main part, then sprint part).
	 *
	 * @throws NoCredentialsException          when no known server is given or it has no credentials
	 * @throws InvalidGitLabPerimeterException when the perimeter is neither a project nor a group
	 * @throws GitLabPerimeterRequestException when GitLab could not be asked
	 * @throws MaxItemPerSyncException         when a selection holds too many issues
	 */
	@Transactional(readOnly = true)
	public void validateFormStepOne(long projectId, CreateSynchronisationModel model) {
		// A server id that matches no bug tracker is reported as missing credentials too.
		if (model.getServerId() == null || entityManager.find(BugTracker.class, model.getServerId()) == null) {
			throw new NoCredentialsException();
		}
		if (model.getPerimeter() == null || model.getPerimeter().isBlank()) {
			throw new InvalidGitLabPerimeterException();
		}
		try {
			GitLabClient client = gitLabClientProvider.getGitLabClient(model.getServerId());
			gitLabPerimeterService.getPerimeterType(client, model.getPerimeter());
			// This synchronisation is built only to count the selection's issues; nothing in this
			// method persists it.
			GitLabRemoteSynchronisation synchronisation = synchronisationService.newSynchronisation(projectId, model);
			// && binds tighter than ||, so an ISSUE selection counts as complete with any value or
			// none. A BOARD selection needs a non-blank board. Any other type skips the count at
			// this step.
			if (isSelectionComplete(model.getRemoteSelectType(), model.getRemoteSelectValue())) {
				gitLabPerimeterService.checkIfMaxNumberOfIssuesInPerimeterExceeded(synchronisation, false);
			}
			if (model.hasSprintPart() && isSelectionComplete(model.getSprintRemoteSelectType(), model.getSprintSelectValue())) {
				gitLabPerimeterService.checkIfMaxNumberOfIssuesInPerimeterExceeded(synchronisation, true);
			}
		} catch (GraphqlClientException ex) {
			// The server id cannot be null here, because the first check threw
			// NoCredentialsException in that case.
			throw new GitLabPerimeterRequestException(model.getServerId().toString());
		}
	}

	private static boolean isSelectionComplete(String selectType, String selectValue) {
		return GitLabRemoteSelectType.ISSUE.name().equals(selectType)
			|| GitLabRemoteSelectType.BOARD.name().equals(selectType) && selectValue != null && !selectValue.isBlank();
	}

	/**
	 * Enables or disables the synchronisation; a missing value disables it.
	 */
	public void toggleSync(Long syncId, Boolean isEnabled) {
		// Boolean.TRUE.equals treats null as false.
		findSynchronisation(syncId).setSynchronisationEnable(Boolean.TRUE.equals(isEnabled));
	}

	/**
	 * Deletes the given synchronisations of the project. Their requirements, folders and sprints stay
	 * but are no longer synchronised.
	 *
	 * @throws IllegalArgumentException when there is no such synchronisation
	 */
	public void deleteRemoteSynchronisations(long projectId, List<Long> syncIds) {
		// Each id is looked up before anything of it is touched. An unknown id throws
		// IllegalArgumentException, which is unchecked, so the ids already handled in this call
		// roll back with the transaction.
		for (Long syncId : syncIds) {
			RemoteSynchronisation sync = findSynchronisation(syncId);
			pluginRequirementDao.deleteSynchronisationLinks(syncId);
			// Every deleted synchronisation rewrites the whole project configuration once,
			// dropping its label mappings and display state.
			updatePersistedConfiguration(projectId, persisted -> {
				persisted.getMappingsBySyncIds().remove(syncId);
				persisted.getDisplayStateBySyncId().remove(syncId);
			});
			entityManager.remove(sync);
		}
	}

	/**
	 * Marks the synchronisation for a full run: its requirements lose the issue update date they were
	 * last written from, so its next run rewrites each of them from its issue whether or not the
	 * issue changed.
	 *
	 * @throws IllegalArgumentException when there is no such synchronisation
	 */
	public void commandFullSynchronisation(Long syncId) {
		// This call only checks that the id is a GitLab synchronisation; its result is not needed.
		findSynchronisation(syncId);
		// new Date(0) is the epoch (1970-01-01T00:00:00Z), which is earlier than any issue's
		// update date. Every issue therefore looks changed on the next run.
		pluginRequirementDao.findSyncExtendersBySynchronisationId(syncId).values()
			.forEach(extender -> extender.setRemoteLastUpdated(new Date(0)));
	}

	/**
	 * Sets the board a board synchronisation reads its issues from.
	 */
	public void updateBoard(long syncId, String boardId) {
		findSynchronisation(syncId).setSelectValue(boardId);
	}

	/**
	 * Renames the synchronisation.
	 */
	public void updateName(long syncId, String name) {
		findSynchronisation(syncId).setName(name);
	}

	/**
	 * Replaces the issue filters of the synchronisation; a missing list clears them.
	 *
	 * @throws IOException when the options cannot be written
	 */
	public void updateFilterValues(long syncId, List<SynchronisationFilterValue> filterValues) throws IOException {
		new GitLabRemoteSynchronisation(findSynchronisation(syncId))
			.setFilterValues(filterValues == null ? new ArrayList<>() : filterValues);
	}

	// ---- project settings

	/**
	 * Adds a field mapping to the project. A mapping without id takes the lowercase name of its
	 * squash field, with a numeric suffix when a mapping of the project already holds that id; one
	 * without GitLab field takes the default of a built-in field.
	 *
	 * @throws FieldMappingAlreadyExistsException when the field or the id is already mapped
	 * @throws UnauthorisedCufMappingException    when the field may not be mapped or the GitLab
	 *                                            field is unknown
	 */
	public void addFieldMapping(Long projectId, FieldMapping mapping) {
		UserConfiguration configuration = userConfigurationService.getUserConfiguration(projectId);
		// For example, squash field "Criticality" gives id "criticality", then "criticality_2",
		// "criticality_3" and so on while the id is taken. A null squash field gives "", then
		// "_2".
		if (mapping.getId() == null || mapping.getId().isBlank()) {
			String derivedId = Objects.requireNonNullElse(mapping.getSquashField(), "").toLowerCase();
			mapping.setId(derivedId);
			for (int suffix = 2; configuration.hasFieldMapping(mapping); suffix++) {
				mapping.setId(derivedId + "_" + suffix);
			}
		}
		// A derived id is already free at this point, so the id test can only fail for an id the
		// caller supplied.
		if (configuration.hasFieldMapping(mapping.getSquashField()) || configuration.hasFieldMapping(mapping)) {
			throw new FieldMappingAlreadyExistsException();
		}
		checkMappable(mapping.getSquashField());
		if (mapping.getGitLabField().isBlank()) {
			BuiltinSquashField.fromSquashField(mapping.getSquashField())
				.ifPresent(field -> mapping.setGitLabField(field.getDefaultGitLabField()));
		}
		// The GitLab field is checked after the mapping joins the in-memory configuration but
		// before saving. A throw leaves the stored mappings unchanged. A blank GitLab field on a
		// custom field stays blank and is rejected here.
		configuration.addFieldMapping(mapping);
		checkGitLabField(mapping.getGitLabField());
		saveFieldMappings(projectId, configuration);
	}

	/**
	 * Makes a mapping fill another squash field; the mapping then reads the new field's default
	 * GitLab field when it has one.
	 *
	 * @return the changed mapping
	 * @throws IllegalArgumentException           when the project has no such mapping
	 * @throws FieldMappingAlreadyExistsException when another mapping fills that field
	 * @throws UnauthorisedCufMappingException    when the mapping is locked or the field may not be
	 *                                            mapped
	 */
	public FieldMapping updateFieldMappingSquashField(Long projectId, String mappingId, String squashField) {
		UserConfiguration configuration = userConfigurationService.getUserConfiguration(projectId);
		FieldMapping mapping = findUnlockedMapping(configuration, mappingId);
		// Setting a mapping to the field it already fills is allowed; only a different mapping
		// holding that field conflicts.
		if (!Objects.equals(mapping.getSquashField(), squashField) && configuration.hasFieldMapping(squashField)) {
			throw new FieldMappingAlreadyExistsException();
		}
		checkMappable(squashField);
		mapping.setSquashField(squashField);
		// A built-in field with a blank default, or a custom field, keeps the mapping's current
		// GitLab field.
		BuiltinSquashField.fromSquashField(squashField)
			.map(BuiltinSquashField::getDefaultGitLabField)
			.filter(gitLabField -> !gitLabField.isBlank())
			.ifPresent(mapping::setGitLabField);
		saveFieldMappings(projectId, configuration);
		return mapping;
	}

	/**
	 * Makes a mapping read another GitLab field.
	 *
	 * @throws IllegalArgumentException        when the project has no such mapping
	 * @throws UnauthorisedCufMappingException when the mapping is locked or the GitLab field unknown
	 */
	public void updateFieldMappingGitLabField(Long projectId, String mappingId, String gitLabField) {
		UserConfiguration configuration = userConfigurationService.getUserConfiguration(projectId);
		FieldMapping mapping = findUnlockedMapping(configuration, mappingId);
		checkGitLabField(gitLabField);
		mapping.setGitLabField(gitLabField);
		saveFieldMappings(projectId, configuration);
	}

	/**
	 * Removes the project's mappings with the given ids; unknown ids and locked mappings are left
	 * alone.
	 */
	public void removeFieldMappingsByIds(Long projectId, List<String> mappingIds) {
		UserConfiguration configuration = userConfigurationService.getUserConfiguration(projectId);
		mappingIds.stream()
			.map(configuration::getFieldMapping)
			.filter(mapping -> mapping != null && !mapping.isLocked())
			.forEach(configuration::removeFieldMapping);
		saveFieldMappings(projectId, configuration);
	}

	/**
	 * Stores the project's value mappings: a YAML map from a lowercase built-in field name
	 * (criticality, status, category) to a map from GitLab values to host values. The text is
	 * stored as given; a missing text clears them.
	 */
	public void updateValueMappings(Long projectId, String yaml) {
		// A null text is stored as "", never as a missing key.
		updateRawConfiguration(projectId,
			raw -> raw.put(UserConfigurationService.VALUES_MAPPING, Objects.requireNonNullElse(yaml, "")));
	}

	/**
	 * Sets whether the project reports test results as notes on its issues; a missing value turns
	 * it off.
	 */
	public void setTestReportingEnabled(Long projectId, Boolean isEnabled) {
		updateRawConfiguration(projectId,
			raw -> raw.put(UserConfigurationService.TEST_REPORTING_ENABLED, Boolean.toString(Boolean.TRUE.equals(isEnabled))));
	}

	/**
	 * Sets whether the project labels its issues with their test status; a missing value turns it
	 * off.
	 */
	public void setStatusLabelEnabled(Long projectId, Boolean isEnabled) {
		updateRawConfiguration(projectId,
			raw -> raw.put(UserConfigurationService.STATUS_LABEL_ENABLED, Boolean.toString(Boolean.TRUE.equals(isEnabled))));
	}

	/**
	 * Sets the default prefix of the project's status labels; a missing value clears it.
	 */
	public void setTestReportingDefaultLabelPrefix(Long projectId, String defaultLabelPrefix) {
		updateRawConfiguration(projectId,
			raw -> raw.put(UserConfigurationService.DEFAULT_REPORTING_LABEL_PREFIX, Objects.requireNonNullElse(defaultLabelPrefix, "")));
	}

	/**
	 * Copies the template's project settings (field mappings, value mappings, test reporting) to the
	 * project and records the project as bound to the template; the project's own synchronisation
	 * data stays.
	 */
	public void synchronizeTemplateConfiguration(Long templateId, Long targetProjectId) {
		Map<String, String> template = readRawConfiguration(templateId);
		updateRawConfiguration(targetProjectId, raw -> {
			// Only these five keys are copied. A key the template lacks is removed from the target
			// so that no stale value outlives the binding. The synchronisation keys are left
			// alone.
			for (String key : List.of(UserConfigurationService.FIELD_MAPPING, UserConfigurationService.VALUES_MAPPING,
				UserConfigurationService.TEST_REPORTING_ENABLED, UserConfigurationService.STATUS_LABEL_ENABLED,
				UserConfigurationService.DEFAULT_REPORTING_LABEL_PREFIX)) {
				if (template.containsKey(key)) {
					raw.put(key, template.get(key));
				} else {
					raw.remove(key);
				}
			}
			// Binding again to another template overwrites the previous id.
			raw.put(BOUND_TEMPLATE_ID, templateId.toString());
		});
	}

	// ---- helpers

	private RemoteSynchronisation findSynchronisation(Long syncId) {
		RemoteSynchronisation sync = entityManager.find(RemoteSynchronisation.class, syncId);
		// The kind check rejects synchronisations of other plug-ins even when the id exists.
		if (sync == null || !ObleLixPlugin.PLUGIN_ID.equals(sync.getKind())) {
			throw new IllegalArgumentException("No GitLab synchronisation with id " + syncId);
		}
		return sync;
	}

	private FieldMapping findUnlockedMapping(UserConfiguration configuration, String mappingId) {
		FieldMapping mapping = configuration.getFieldMapping(mappingId);
		if (mapping == null) {
			throw new IllegalArgumentException("No field mapping with id " + mappingId);
		}
		if (mapping.isLocked()) {
			throw new UnauthorisedCufMappingException("The mapping " + mappingId + " is locked.");
		}
		return mapping;
	}

	/**
	 * A field may be mapped when it is an unlocked built-in field or a custom field code (letters,
	 * digits and underscores).
	 */
	private static void checkMappable(String squashField) {
		Optional<BuiltinSquashField> builtinField = BuiltinSquashField.fromSquashField(squashField);
		// A built-in field is mappable exactly when it is not locked. Any other name must be a
		// custom field code, and null never is.
		boolean mappable = builtinField.map(field -> !field.isLocked())
			.orElseGet(() -> squashField != null && FieldMappingService.CUSTOM_FIELD_CODE.matcher(squashField).matches());
		if (!mappable) {
			throw new UnauthorisedCufMappingException("The field '" + squashField + "' cannot be mapped.");
		}
	}

	private void checkGitLabField(String gitLabField) {
		if (!FieldMappingService.GITLAB_FIELDS.containsKey(gitLabField)) {
			throw new UnauthorisedCufMappingException("Unknown GitLab field '" + gitLabField + "'.");
		}
	}

	private void saveFieldMappings(Long projectId, UserConfiguration configuration) {
		try {
			// The whole list is serialised and replaces the stored field mappings in one write.
			String json = objectMapper.writeValueAsString(configuration.getFieldMappings());
			updateRawConfiguration(projectId, raw -> raw.put(UserConfigurationService.FIELD_MAPPING, json));
		} catch (JsonProcessingException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private void storeSprintState(RemoteSynchronisation sync, CreateSynchronisationModel model) {
		updatePersistedConfiguration(sync.getProject().getId(), persisted -> {
			// A missing mapping list removes the entry rather than storing null. A missing display
			// state is stored as false.
			if (model.getMappings() == null) {
				persisted.getMappingsBySyncIds().remove(sync.getId());
			} else {
				persisted.getMappingsBySyncIds().put(sync.getId(), model.getMappings());
			}
			persisted.getDisplayStateBySyncId().put(sync.getId(), Boolean.TRUE.equals(model.getDisplayState()));
		});
	}

	/**
	 * This is a read-modify-write of the whole raw map. putAll adds and overwrites keys but never
	 * deletes one, so a removal has to happen inside the maps PersistedConfiguration writes back,
	 * as the callers do with remove on those maps.
	 */
	private void updatePersistedConfiguration(Long projectId, Consumer<PersistedConfiguration> change) {
		updateRawConfiguration(projectId, raw -> {
			try {
				PersistedConfiguration persisted = PersistedConfiguration.fromRawMap(raw);
				change.accept(persisted);
				raw.putAll(persisted.asRawMap());
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
	}

	private Map<String, String> readRawConfiguration(Long projectId) {
		// The map is copied into a HashMap so that changes are made on the copy, not on the map
		// getPluginConfiguration returned.
		return new HashMap<>(projectManager.getPluginConfiguration(projectId, WorkspaceType.REQUIREMENT_WORKSPACE, ObleLixPlugin.PLUGIN_ID));
	}

	/**
	 * Rewrites the project's plug-in configuration with one change, keeping every other key.
	 */
	private void updateRawConfiguration(Long projectId, Consumer<Map<String, String>> change) {
		// Each call reads fresh and stores the complete map. Successive calls within one method
		// therefore each see the previous call's result.
		Map<String, String> raw = readRawConfiguration(projectId);
		change.accept(raw);
		projectManager.storePluginConfiguration(projectId, WorkspaceType.REQUIREMENT_WORKSPACE, ObleLixPlugin.PLUGIN_ID, raw);
	}

	private SynchronisationDto toDto(RemoteSynchronisation sync) {
		Long projectId = sync.getProject().getId();
		// The configuration is read after any write in the same call, so the DTO reflects what was
		// just stored.
		PersistedConfiguration persisted = readPersistedConfiguration(projectId);
		return SynchronisationDto.fromRemoteSynchronisationAndConfiguration(sync,
			persisted.getMappingsBySyncIds().get(sync.getId()),
			persisted.getDisplayStateBySyncId().get(sync.getId()),
			userConfigurationService.getUserConfiguration(projectId));
	}

	private PersistedConfiguration readPersistedConfiguration(Long projectId) {
		try {
			return PersistedConfiguration.fromRawMap(readRawConfiguration(projectId));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * IOException is checked, so it cannot escape the lambdas passed to write. It is rethrown as
	 * UncheckedIOException, which is a RuntimeException, so Spring's default rule rolls the
	 * transaction back.
	 */
	@FunctionalInterface
	private interface OptionsWrite {
		void run() throws IOException;
	}

	private static void write(OptionsWrite optionsWrite) {
		try {
			optionsWrite.run();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
