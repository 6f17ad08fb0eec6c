/*
 * Exposes the synchronisation settings over HTTP in two groups: project-scoped routes for the
 * configuration page, simulations, sync creation, field and value mappings and test reporting, and
 * sync-scoped routes for sprint syncs, reporting, board, name, filters and forced runs. Create and
 * update routes call model.validate() first; simulations and the step-one check pass the model on
 * unvalidated. Bodies sent as maps are read by fixed keys, so a missing key reaches the service as
 * null. Path segments holding several ids are split on commas into lists.
 */
package org.bravibex.tm.plugin.oblelix.controller;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.bravibex.tm.plugin.oblelix.controller.dto.ConfigurationPageDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabPerimeterInfoDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.SingleValueRequestBodyDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.SynchronisationDto;
import org.bravibex.tm.plugin.oblelix.controller.model.CreateSynchronisationModel;
import org.bravibex.tm.plugin.oblelix.domain.FieldMapping;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.SprintToCreate;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;
import org.bravibex.tm.plugin.oblelix.service.ConfigurationDisplayService;
import org.bravibex.tm.plugin.oblelix.service.ConfigurationService;
import org.bravibex.tm.plugin.oblelix.service.GitLabPerimeterService;
import org.bravibex.tm.plugin.oblelix.service.SynchronisationService;
import org.bravibex.tm.plugin.oblelix.service.UserConfigurationService;

/**
 * REST endpoints under backend/plugin/oblelix/configuration. Each handler only unpacks the
 * request and delegates to a service.
 */
@RestController("squash.tm.plugin.oblelix.configurationController")
@RequestMapping("backend/plugin/oblelix/configuration")
public class ConfigurationController {

	/**
	 * The body key shared by toggleSync, setTestReportingEnabled and setStatusLabelEnabled; if a
	 * body lacks it, the service gets a null Boolean.
	 */
	public static final String IS_ENABLED = "isEnabled";
	private final ConfigurationService configurationService;

	private final SynchronisationService synchronisationService;

	private final ConfigurationDisplayService configurationDisplayService;

	private final GitLabPerimeterService gitLabPerimeterService;

	private final UserConfigurationService userConfigurationService;

	public ConfigurationController(ConfigurationService configurationService, SynchronisationService synchronisationService, ConfigurationDisplayService configurationDisplayService, GitLabPerimeterService gitLabPerimeterService, UserConfigurationService userConfigurationService) {
		this.configurationService = configurationService;
		this.synchronisationService = synchronisationService;
		this.configurationDisplayService = configurationDisplayService;
		this.gitLabPerimeterService = gitLabPerimeterService;
		this.userConfigurationService = userConfigurationService;
	}

	@GetMapping("/project/{projectId}")
	ConfigurationPageDto getConfigurationPage(@PathVariable("projectId") long projectId) {
		return configurationDisplayService.getConfigurationPage(projectId);
	}

	/**
	 * Unlike the create route, validate() is not called here, so an incomplete model still reaches
	 * the simulation.
	 */
	@PostMapping(value = "/project/{projectId}/simulate-new-sync")
	public List<GitLabIssue> simulateNewSync(@PathVariable("projectId") long projectId, @RequestBody CreateSynchronisationModel model) {
		return synchronisationService.simulateNewSynchronisation(projectId, model);
	}

	@PostMapping(value = "/project/{projectId}/simulate-new-sprint-sync")
	public List<SprintToCreate> simulateNewSprintSync(@PathVariable("projectId") long projectId, @RequestBody CreateSynchronisationModel model) {
		return synchronisationService.simulateNewSprintSynchronisation(projectId, model);
	}

	@PostMapping(value = "/project/{projectId}/sync")
	public SynchronisationDto createNewSynchronisation(@PathVariable("projectId") long projectId, @RequestBody CreateSynchronisationModel model) {
		// validate() runs before the service call, so any exception it throws ends the request
		// before configurationService is reached.
		model.validate();
		return configurationService.createNewSynchronisation(projectId, model);
	}

	/**
	 * syncId names the existing synchronisation that the sprint synchronisation is attached to.
	 */
	@PostMapping(value = "/sync/{syncId}/create-sprint-sync")
	public SynchronisationDto createNewSprintSynchronisation(@PathVariable("syncId") long syncId, @RequestBody CreateSynchronisationModel model) {
		model.validate();
		return configurationService.createNewSprintSynchronisation(syncId, model);
	}

	/**
	 * Mapped as POST with no body, although it deletes.
	 */
	@PostMapping(value = "/sync/{syncId}/delete-sprint-sync")
	public SynchronisationDto deleteSprintSynchronisation(@PathVariable("syncId") long syncId) {
		return configurationService.deleteSprintSynchronisation(syncId);
	}


	@PostMapping(value = "/sync/{syncId}/update-sprint-sync")
	public SynchronisationDto updateSprintSynchronisation(@PathVariable("syncId") long syncId, @RequestBody CreateSynchronisationModel model) {
		model.validate();
		return configurationService.updateSprintSynchronisation(syncId, model);
	}

	/**
	 * Being primitive, statusLabelEnabled can never be null, while statusLabelPrefix can.
	 */
	public record UpdateReportingModel(boolean statusLabelEnabled, String statusLabelPrefix) {
	}

	@PostMapping(value = "/sync/{syncId}/update-reporting")
	public SynchronisationDto updateSynchronisationReporting(@PathVariable("syncId") long syncId, @RequestBody UpdateReportingModel model) {
		return configurationService.updateSynchronisationReporting(syncId, model.statusLabelEnabled(), model.statusLabelPrefix());
	}

	/**
	 * Returns nothing; the caller learns the outcome only from whether the service throws.
	 */
	@PostMapping(value = "/project/{projectId}/validate-form-step-one")
	public void validateFormStepOne(@PathVariable("projectId") long projectId, @RequestBody CreateSynchronisationModel model) {
		configurationService.validateFormStepOne(projectId, model);
	}

	/**
	 * Only syncId is bound; the projectId segment just shapes the URL.
	 */
	@PostMapping(value = "/project/{projectId}/sync/{syncId}/toggle-sync")
	public void toggleSync(@PathVariable("syncId") Long syncId, @RequestBody Map<String, Boolean> body) {
		configurationService.toggleSync(syncId, body.get(IS_ENABLED));
	}

	@PostMapping(value = "/sync/filters/info")
	public GitLabPerimeterInfoDto getPerimeterInfo(@RequestBody PerimeterInfoRequestBody requestBody) {
		return gitLabPerimeterService.getPerimeterReferentialData(requestBody.bugTrackerId, requestBody.perimeter);
	}

	/**
	 * Filled through the no-arg constructor and setters; the enclosing class reads the private
	 * fields directly, and a field absent from the JSON stays null.
	 */
	private static final class PerimeterInfoRequestBody {
		private String perimeter;
		private Long bugTrackerId;

		public PerimeterInfoRequestBody() {
		}

		public void setPerimeter(String perimeter) {
			this.perimeter = perimeter;
		}

		public void setBugTrackerId(Long bugTrackerId) {
			this.bugTrackerId = bugTrackerId;
		}
	}

	/**
	 * The ids come comma-separated in the path, so "/project/1/sync/3,5" gives syncIds [3, 5] for
	 * project 1.
	 */
	@DeleteMapping("/project/{projectId}/sync/{syncIds}")
	public void deleteSynchronisations(@PathVariable("projectId") long projectId, @PathVariable("syncIds") List<Long> syncIds) {
		configurationService.deleteRemoteSynchronisations(projectId, syncIds);
	}

	@PostMapping(value = "/sync/{syncIds}/force-sync")
	public void forceFullSynchronisation(@PathVariable("syncIds") List<Long> syncIds) {
		// Ids are handled one at a time; if one call throws, later ids are skipped and earlier
		// ones are not undone here.
		for (Long syncId : syncIds) {
			configurationService.commandFullSynchronisation(syncId);
		}
	}

	@PostMapping(value = "/sync/{syncId}/update-board")
	public void updateBoard(@PathVariable("syncId") long syncId, @RequestBody Map<String, String> requestBody) {
		configurationService.updateBoard(syncId, requestBody.get("boardId"));
	}

	@PostMapping(value = "/sync/{syncId}/name")
	public void updateSynchronisationName(@PathVariable("syncId") long syncId, @RequestBody Map<String, String> requestBody) {
		String newName = requestBody.get("name");
		configurationService.updateName(syncId, newName);
	}

	/**
	 * The list sits under the "filterValues" key; any IOException from the service is passed on to
	 * the caller.
	 */
	@PostMapping("/sync/{syncId}/filters")
	public void updateFilterValues(@PathVariable("syncId") long syncId, @RequestBody Map<String, List<SynchronisationFilterValue>> requestBody) throws IOException {
		List<SynchronisationFilterValue> filterValues = requestBody.get("filterValues");
		configurationService.updateFilterValues(syncId, filterValues);
	}

	@PostMapping(value = "/project/{projectId}/mappings")
	public Map<String, String> addFieldMapping(@PathVariable("projectId") Long projectId, @RequestBody FieldMapping newMapping) {
		configurationService.addFieldMapping(projectId, newMapping);
		// The reply echoes the GitLab field of the submitted mapping object, read after the
		// service call.
		return Collections.singletonMap("gitLabValue", newMapping.getGitLabField());
	}

	@PostMapping(value = "/project/{projectId}/mappings/{id}/squashField")
	public Map<String, String> changeMappingSquashField(@PathVariable("projectId") Long projectId, @PathVariable("id") String mappingId, @RequestBody SingleValueRequestBodyDto<String> requestBody) {
		// Unlike the gitLabField route, this one replies with the GitLab field of the mapping the
		// service returns.
		FieldMapping mapping = configurationService.updateFieldMappingSquashField(projectId, mappingId, requestBody.value());
		return Collections.singletonMap("gitLabValue", mapping.getGitLabField());
	}

	@PostMapping(value = "/project/{projectId}/mappings/{id}/gitLabField")
	public void changeMappingGitLabField(@PathVariable("projectId") Long projectId, @PathVariable("id") String mappingId, @RequestBody SingleValueRequestBodyDto<String> requestBody) {
		configurationService.updateFieldMappingGitLabField(projectId, mappingId, requestBody.value());
	}


	@GetMapping(value = "/project/{projectId}/value-mappings")
	public Map<String, String> retrieveValueMappings(@PathVariable("projectId") Long projectId) {
		UserConfiguration userConfiguration = this.userConfigurationService.getUserConfiguration(projectId);
		// The value mapping is returned as its YAML text, wrapped under the single key "mappings".
		return Collections.singletonMap("mappings", userConfiguration.getYamlFieldValueMapping());
	}

	@PostMapping(value = "/project/{projectId}/value-mappings")
	public void changeValueMappings(@PathVariable("projectId") Long projectId, @RequestBody SingleValueRequestBodyDto<String> requestBody) {
		configurationService.updateValueMappings(projectId, requestBody.value());
	}

	@DeleteMapping(value = "/project/{projectId}/mappings/{ids}")
	public void removeFieldMappings(@PathVariable("projectId") Long projectId, @PathVariable("ids") List<String> mappingIds) {
		configurationService.removeFieldMappingsByIds(projectId, mappingIds);
	}

	@PostMapping(value = "/project/{projectId}/test-reporting/enabled")
	public void setTestReportingEnabled(@PathVariable("projectId") Long projectId,
	                                    @RequestBody Map<String, Boolean> body) {
		configurationService.setTestReportingEnabled(projectId, body.get(IS_ENABLED));
	}

	@PostMapping(value = "/project/{projectId}/test-reporting/status-label-enabled")
	public void setStatusLabelEnabled(@PathVariable("projectId") Long projectId,
	                                  @RequestBody Map<String, Boolean> body) {
		configurationService.setStatusLabelEnabled(projectId, body.get(IS_ENABLED));
	}

	@PostMapping(value = "/project/{projectId}/test-reporting/default-label-prefix")
	public void setTestReportingDefaultLabelPrefix(@PathVariable("projectId") Long projectId,
	                                                  @RequestBody Map<String, String> body) {
		// The prefix is read under the "defaultLabelPrefix" key; if it is missing, the service
		// receives null.
		configurationService.setTestReportingDefaultLabelPrefix(projectId, body.get("defaultLabelPrefix"));
	}

}
