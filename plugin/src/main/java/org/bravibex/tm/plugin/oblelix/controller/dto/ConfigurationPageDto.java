/*
 * Immutable bundle of everything the project configuration view receives from the controller:
 * project flags, servers, synchronisations, the field maps of both sides, the user configuration,
 * value mapping hints, boards by tracker and perimeter, the callback URL, a token and the status
 * label suffixes. The annotated constructor is the only way to set the fields, and the getters
 * only read them. The nested `BoardsByPerimeterByBugTrackerDto` and the collections stay mutable,
 * so their contents can still change after construction.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.domain.NamedReference;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;

public class ConfigurationPageDto {

	private final long projectId;
	/**
	 * The explicit name keeps the `is` prefix in JSON; by bean naming alone, Jackson would name
	 * the `isProjectTemplate()` getter `projectTemplate`.
	 */
	@JsonProperty("isProjectTemplate")
	private final boolean isProjectTemplate;
	/**
	 * Same naming rule as above, for the template binding flag.
	 */
	@JsonProperty("isProjectConfigurationBoundToTemplate")
	private final boolean isProjectConfigurationBoundToTemplate;
	private final List<NamedReference> servers;
	private final List<SynchronisationDto> synchronisations;
	private final Map<String, String> availableSquashFields;
	private final Map<String, String> availableGitLabFields;
	private final UserConfiguration userConfiguration;
	private final Map<String, List<String>> valueMappingsHelper;
	private final BoardsByPerimeterByBugTrackerDto boardsByPerimeterByBugTracker;
	private final String tmCallbackUrl;
	private final String secretToken;
	private final List<String> statusLabelSuffixes;

	/**
	 * Stores every argument as given, with no null checks or defensive copies, so callers share
	 * the lists and maps passed in.
	 */
	@JsonCreator
	public ConfigurationPageDto(
			long projectId,
			boolean isProjectTemplate,
			boolean isProjectConfigurationBoundToTemplate,
			List<NamedReference> servers,
			List<SynchronisationDto> synchronisations,
			Map<String, String> availableSquashFields,
			Map<String, String> availableGitLabFields,
			UserConfiguration userConfiguration,
			Map<String, List<String>> valueMappingsHelper,
			BoardsByPerimeterByBugTrackerDto boardsByPerimeterByBugTracker,
			String tmCallbackUrl,
			String secretToken,
			List<String> statusLabelSuffixes
			) {
		this.projectId = projectId;
		this.isProjectTemplate = isProjectTemplate;
		this.isProjectConfigurationBoundToTemplate = isProjectConfigurationBoundToTemplate;
		this.servers = servers;
		this.synchronisations = synchronisations;
		this.availableSquashFields = availableSquashFields;
		this.availableGitLabFields = availableGitLabFields;
		this.userConfiguration = userConfiguration;
		this.valueMappingsHelper = valueMappingsHelper;
		this.boardsByPerimeterByBugTracker = boardsByPerimeterByBugTracker;
		this.tmCallbackUrl = tmCallbackUrl;
		this.secretToken = secretToken;
	    this.statusLabelSuffixes = statusLabelSuffixes;
	}

	public long getProjectId() {
		return projectId;
	}

	public List<NamedReference> getServers() {
		return servers;
	}

	public List<SynchronisationDto> getSynchronisations() {
		return synchronisations;
	}

	public Map<String, String> getAvailableSquashFields() {
		return availableSquashFields;
	}

	public Map<String, String> getAvailableGitLabFields() {
		return availableGitLabFields;
	}

	public UserConfiguration getUserConfiguration() {
		return userConfiguration;
	}

	public Map<String, List<String>> getValueMappingsHelper() {
		return valueMappingsHelper;
	}

	/**
	 * The field is final, but the returned object is mutable, so `setBoards` on it changes what
	 * this page DTO exposes.
	 */
	public BoardsByPerimeterByBugTrackerDto getBoardsByPerimeterByBugTracker() {
		return boardsByPerimeterByBugTracker;
	}

	public String getTmCallbackUrl() {
		return tmCallbackUrl;
	}

	public String getSecretToken() {
		return secretToken;
	}

	public boolean isProjectTemplate() {
		return isProjectTemplate;
	}

	public boolean isProjectConfigurationBoundToTemplate() {
		return isProjectConfigurationBoundToTemplate;
	}

	public List<String> getStatusLabelSuffixes() {
		return statusLabelSuffixes;
	}

}
