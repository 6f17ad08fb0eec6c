package org.bravibex.tm.plugin.oblelix.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.NamedReference;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RequirementCategory;
import org.bravibex.tm.domain.requirement.RequirementCriticality;
import org.bravibex.tm.domain.requirement.RequirementStatus;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.controller.dto.BoardsByPerimeterByBugTrackerDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.ConfigurationPageDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.SynchronisationDto;
import org.bravibex.tm.plugin.oblelix.domain.BuiltinSquashField;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PersistedConfiguration;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;
import org.bravibex.tm.plugin.oblelix.helpers.RemoteTestingStatusLabelHelper;
import org.bravibex.tm.plugin.oblelix.service.webhook.WebhookSecretTokenProvider;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatus;

/**
 * Gathers what the configuration page of a project shows (its configuration counts as bound to a
 * template once a template's settings were copied to it), and tells whether the public URL of the
 * test-management server, which GitLab webhooks and report links need, is set.
 */
@Service("squash.tm.plugin.oblelix.ConfigurationDisplayService")
@Transactional(readOnly = true)
public class ConfigurationDisplayService {

	/**
	 * Setting holding the public URL of the test-management server.
	 */
	public static final String TM_PUBLIC_URL_PROPERTY = "squash.plugin.oblelix.tm-public-url";

	/**
	 * Kind of the host servers that are GitLab servers.
	 */
	public static final String GITLAB_SERVER_KIND = "gitlab";

	private final UserConfigurationService userConfigurationService;
	private final GitLabPerimeterService gitLabPerimeterService;
	private final GenericProjectManagerService projectManager;
	private final WebhookSecretTokenProvider webhookSecretTokenProvider;
	private final Environment environment;

	@PersistenceContext
	private EntityManager entityManager;

	public ConfigurationDisplayService(UserConfigurationService userConfigurationService, GitLabPerimeterService gitLabPerimeterService,
									   GenericProjectManagerService projectManager, WebhookSecretTokenProvider webhookSecretTokenProvider,
									   Environment environment) {
		this.userConfigurationService = userConfigurationService;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.projectManager = projectManager;
		this.webhookSecretTokenProvider = webhookSecretTokenProvider;
		this.environment = environment;
	}

	/**
	 * @return true when the public URL of the test-management server is set
	 */
	public boolean isCallbackUrlSet() {
		// An unset value and a blank value both count as not set; for example, "  " gives false.
		String url = environment.getProperty(TM_PUBLIC_URL_PROPERTY);
		return url != null && !url.isBlank();
	}

	/**
	 * Builds the configuration page of a project: its GitLab servers and synchronisations, the
	 * fields mappings can use, its settings, the boards of its board synchronisations' perimeters
	 * (empty when GitLab cannot be reached), the webhook URL and token, and the status label
	 * suffixes.
	 *
	 * @throws IllegalArgumentException when there is no such project
	 */
	public ConfigurationPageDto getConfigurationPage(long projectId) {
		// This is checked first so that an unknown id fails before any configuration is read.
		Project project = entityManager.find(Project.class, projectId);
		if (project == null) {
			throw new IllegalArgumentException("No project with id " + projectId);
		}
		UserConfiguration userConfiguration = userConfigurationService.getUserConfiguration(projectId);
		Map<String, String> rawConfiguration = projectManager.getPluginConfiguration(projectId, WorkspaceType.REQUIREMENT_WORKSPACE, ObleLixPlugin.PLUGIN_ID);
		// A malformed stored configuration fails the whole page with an UncheckedIOException.
		PersistedConfiguration persisted = readPersistedConfiguration(rawConfiguration);

		List<RemoteSynchronisation> synchronisations = entityManager.createQuery(
				"select rs from RemoteSynchronisation rs where rs.project.id = :projectId and rs.kind = :kind order by rs.id",
				RemoteSynchronisation.class)
			.setParameter("projectId", projectId)
			.setParameter("kind", ObleLixPlugin.PLUGIN_ID)
			.getResultList();
		// get gives null for a synchronisation with no stored mappings or display state, and that
		// null is passed to the DTO as it is.
		List<SynchronisationDto> synchronisationDtos = synchronisations.stream()
			.map(sync -> SynchronisationDto.fromRemoteSynchronisationAndConfiguration(sync,
				persisted.getMappingsBySyncIds().get(sync.getId()),
				persisted.getDisplayStateBySyncId().get(sync.getId()),
				userConfiguration))
			.toList();

		// This lists every GitLab bug tracker, not only the project's, sorted by name.
		List<NamedReference> servers = entityManager.createQuery(
				"select new org.bravibex.tm.domain.NamedReference(b.id, b.name) from BugTracker b where b.kind = :kind order by b.name",
				NamedReference.class)
			.setParameter("kind", GITLAB_SERVER_KIND)
			.getResultList();

		return new ConfigurationPageDto(
			projectId,
			project.isTemplate(),
			rawConfiguration.containsKey(ConfigurationService.BOUND_TEMPLATE_ID),
			servers,
			synchronisationDtos,
			getAvailableSquashFields(),
			FieldMappingService.GITLAB_FIELDS,
			userConfiguration,
			getValueMappingsHelper(),
			getBoards(synchronisations),
			environment.getProperty(TM_PUBLIC_URL_PROPERTY),
			webhookSecretTokenProvider.getSecretToken(),
			Arrays.stream(RemoteTestingStatus.values()).map(RemoteTestingStatusLabelHelper::findStatusLabel).toList());
	}

	/**
	 * The label lower-cases the name and capitalises its first letter, so CRITICALITY is shown as
	 * "Criticality".
	 */
	private static Map<String, String> getAvailableSquashFields() {
		Map<String, String> fields = new LinkedHashMap<>();
		for (BuiltinSquashField field : BuiltinSquashField.values()) {
			String name = field.name().toLowerCase();
			fields.put(field.name(), Character.toUpperCase(name.charAt(0)) + name.substring(1));
		}
		return fields;
	}

	/**
	 * The host values that value mappings can give, by the key of their field in the YAML text.
	 */
	private static Map<String, List<String>> getValueMappingsHelper() {
		Map<String, List<String>> helper = new LinkedHashMap<>();
		// Values are enum constant names, which are what value mappings must give.
		helper.put(BuiltinSquashField.CRITICALITY.getMappingId(), Arrays.stream(RequirementCriticality.values()).map(Enum::name).toList());
		helper.put(BuiltinSquashField.STATUS.getMappingId(), Arrays.stream(RequirementStatus.values()).map(Enum::name).toList());
		helper.put(BuiltinSquashField.CATEGORY.getMappingId(), Arrays.stream(RequirementCategory.values()).map(Enum::name).toList());
		return helper;
	}

	/**
	 * The boards of each (server, perimeter) of the synchronisations that select a board, for
	 * their issues or their sprints; each perimeter is asked once.
	 */
	private BoardsByPerimeterByBugTrackerDto getBoards(List<RemoteSynchronisation> synchronisations) {
		BoardsByPerimeterByBugTrackerDto boards = new BoardsByPerimeterByBugTrackerDto();
		// A synchronisation qualifies when its issue select type or its sprint select type is
		// BOARD.
		synchronisations.stream()
			.filter(sync -> GitLabRemoteSelectType.BOARD.name().equals(sync.getSelectType())
				|| GitLabRemoteSelectType.BOARD.name().equals(GitLabRemoteSynchronisation.getSprintSelectType(sync)))
			.map(sync -> new ServerPerimeter(sync.getServer().getId(), GitLabRemoteSynchronisation.getPerimeter(sync)))
			.distinct()
			.forEach(key -> boards.setBoards(key.serverId(), key.perimeter(),
				gitLabPerimeterService.getBoards(key.serverId(), key.perimeter())));
		return boards;
	}

	/**
	 * Being a record gives this key the equals and hashCode that distinct needs.
	 */
	private record ServerPerimeter(Long serverId, String perimeter) {
	}

	private static PersistedConfiguration readPersistedConfiguration(Map<String, String> raw) {
		try {
			return PersistedConfiguration.fromRawMap(raw);
		} catch (IOException ex) {
			// The exception is wrapped so callers need no checked exception; being a runtime
			// exception, it also ends the read-only transaction.
			throw new UncheckedIOException(ex);
		}
	}
}
