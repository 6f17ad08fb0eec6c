package org.bravibex.tm.plugin.oblelix.controller.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSelectType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.SyncedRequirementHierarchy;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;

/**
 * Body of the synchronisation form: the main part (server, perimeter, selection, target folder,
 * hierarchy, filters) and, when the synchronisation also synchronises sprints, the sprint part
 * (sprint path, selection and filters, label mappings). Key names follow SynchronisationDto.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateSynchronisationModel {

	private String name;
	private Long serverId;
	private String perimeter;
	private String synchronisationPath;
	/**
	 * Defaults to ISSUE, so a body without remoteSelectType passes the select-type check. An
	 * explicit null in the body fails it.
	 */
	private String remoteSelectType = GitLabRemoteSelectType.ISSUE.name();
	private String remoteSelectValue;
	private String syncedRequirementHierarchy;
	/**
	 * Both filter lists start empty, and their setters turn null into an empty list. The apply
	 * methods therefore never pass a null list.
	 */
	private List<SynchronisationFilterValue> filterValues = new ArrayList<>();
	/**
	 * A new synchronisation is enabled unless the body says otherwise.
	 */
	private boolean enabled = true;
	private boolean statusLabelEnabled;
	private String statusLabelPrefix;
	private String sprintSynchronisationPath;
	private String sprintRemoteSelectType;
	private String sprintSelectValue;
	private List<SynchronisationFilterValue> sprintFilterValues = new ArrayList<>();
	private Mappings mappings;
	private Boolean displayState;

	/**
	 * Checks the form before anything is stored: the main part needs a name, a server, a perimeter,
	 * a target path, a known select type and hierarchy, and a board when it selects a board; a
	 * sprint part, present when a sprint path or sprint select type is given, needs both and a board
	 * when it selects a board.
	 *
	 * @throws ResponseStatusException (400) naming the first invalid key
	 */
	public void validate() {
		// Checks run in this order and stop at the first failure, so the 400 message names only
		// the first invalid key.
		requireText(name, "name");
		if (serverId == null) {
			throw invalid("serverId");
		}
		requireText(perimeter, "perimeter");
		requireText(synchronisationPath, "synchronisationPath");
		requireSelection(remoteSelectType, remoteSelectValue, "remoteSelectType", "remoteSelectValue");
		// The text must equal a SyncedRequirementHierarchy constant name exactly, case included.
		// Here null is rejected, whereas applyMainPartTo turns null into FLAT.
		if (syncedRequirementHierarchy == null || Arrays.stream(SyncedRequirementHierarchy.values())
			.noneMatch(hierarchy -> hierarchy.name().equals(syncedRequirementHierarchy))) {
			throw invalid("syncedRequirementHierarchy");
		}
		// Sprint fields are checked only when a sprint part is present. Without one,
		// sprintSelectValue and sprintFilterValues go unchecked.
		if (hasSprintPart()) {
			requireText(sprintSynchronisationPath, "sprintSynchronisationPath");
			requireSelection(sprintRemoteSelectType, sprintSelectValue, "sprintRemoteSelectType", "sprintSelectValue");
		}
	}

	/**
	 * @return true when the model carries a sprint synchronisation part
	 */
	public boolean hasSprintPart() {
		// Either field alone marks a sprint part. A body with only a sprint path fails validate on
		// sprintRemoteSelectType, and one with only a sprint select type fails on
		// sprintSynchronisationPath.
		return sprintSynchronisationPath != null || sprintRemoteSelectType != null;
	}

	/**
	 * Writes the main part's GitLab options (target path, perimeter, filters, hierarchy, status
	 * label) onto the synchronisation; a form without hierarchy, such as a preview's, gives FLAT. The
	 * host fields (name, select type and value, server) are the caller's.
	 *
	 * @throws IOException when the options cannot be written
	 * @throws IllegalArgumentException when the hierarchy is not a known one
	 */
	public void applyMainPartTo(GitLabRemoteSynchronisation synchronisation) throws IOException {
		// Nothing is checked here. A null path or perimeter is written as given unless validate
		// ran first.
		synchronisation.setSynchronisationPath(synchronisationPath);
		synchronisation.setPerimeter(perimeter);
		synchronisation.setFilterValues(filterValues);
		// valueOf throws IllegalArgumentException for an unknown name. validate rejects such
		// names, but a model applied without validate reaches this line unchecked.
		synchronisation.setSyncedRequirementHierarchy(syncedRequirementHierarchy == null
			? SyncedRequirementHierarchy.FLAT : SyncedRequirementHierarchy.valueOf(syncedRequirementHierarchy));
		synchronisation.setStatusLabelEnabled(statusLabelEnabled);
		synchronisation.setStatusLabelPrefix(statusLabelPrefix);
	}

	/**
	 * Turns sprint synchronisation on and writes the sprint part (path, selection, filters) onto
	 * the synchronisation's options. A board selection keeps its board as sprint select value;
	 * other selections keep none.
	 *
	 * @throws IOException when the options cannot be written
	 */
	public void applySprintPartTo(GitLabRemoteSynchronisation synchronisation) throws IOException {
		// Sets the flag without checking hasSprintPart, so calling this on a model without a
		// sprint part still turns sprint synchronisation on.
		synchronisation.setSprintSynchronisationEnable(true);
		synchronisation.setSprintSynchronisationPath(sprintSynchronisationPath);
		synchronisation.setSprintRemoteSelectType(sprintRemoteSelectType);
		// A non-board sprint selection stores null. For example, ISSUE with any sprintSelectValue
		// stores null, so a value left over from a board selection is dropped.
		synchronisation.setSprintSelectValue(GitLabRemoteSelectType.BOARD.name().equals(sprintRemoteSelectType) ? sprintSelectValue : null);
		synchronisation.setSprintFilterValues(sprintFilterValues);
	}

	/**
	 * The type must equal a GitLabRemoteSelectType constant name exactly. Only BOARD needs a
	 * non-blank value; other types accept any value, null included.
	 */
	private static void requireSelection(String selectType, String selectValue, String typeKey, String valueKey) {
		if (selectType == null || Arrays.stream(GitLabRemoteSelectType.values())
			.noneMatch(type -> type.name().equals(selectType))) {
			throw invalid(typeKey);
		}
		if (GitLabRemoteSelectType.BOARD.name().equals(selectType)) {
			requireText(selectValue, valueKey);
		}
	}

	/**
	 * Blank counts as missing, so "  " fails just like null.
	 */
	private static void requireText(String value, String key) {
		if (value == null || value.isBlank()) {
			throw invalid(key);
		}
	}

	/**
	 * Returns the exception instead of throwing it, so call sites read "throw invalid(...)". The
	 * message carries the form key, such as "serverId".
	 */
	private static ResponseStatusException invalid(String key) {
		return new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid synchronisation form: missing or invalid '" + key + "'.");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(String perimeter) {
		this.perimeter = perimeter;
	}

	public void setSynchronisationPath(String synchronisationPath) {
		this.synchronisationPath = synchronisationPath;
	}

	public String getRemoteSelectType() {
		return remoteSelectType;
	}

	public void setRemoteSelectType(String remoteSelectType) {
		this.remoteSelectType = remoteSelectType;
	}

	public String getRemoteSelectValue() {
		return remoteSelectValue;
	}

	public void setRemoteSelectValue(String remoteSelectValue) {
		this.remoteSelectValue = remoteSelectValue;
	}

	public void setSyncedRequirementHierarchy(String syncedRequirementHierarchy) {
		this.syncedRequirementHierarchy = syncedRequirementHierarchy;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) {
		this.filterValues = filterValues == null ? new ArrayList<>() : filterValues;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setStatusLabelEnabled(boolean statusLabelEnabled) {
		this.statusLabelEnabled = statusLabelEnabled;
	}

	public void setStatusLabelPrefix(String statusLabelPrefix) {
		this.statusLabelPrefix = statusLabelPrefix;
	}

	public void setSprintSynchronisationPath(String sprintSynchronisationPath) {
		this.sprintSynchronisationPath = sprintSynchronisationPath;
	}

	public String getSprintRemoteSelectType() {
		return sprintRemoteSelectType;
	}

	public void setSprintRemoteSelectType(String sprintRemoteSelectType) {
		this.sprintRemoteSelectType = sprintRemoteSelectType;
	}

	public String getSprintSelectValue() {
		return sprintSelectValue;
	}

	public void setSprintSelectValue(String sprintSelectValue) {
		this.sprintSelectValue = sprintSelectValue;
	}

	public void setSprintFilterValues(List<SynchronisationFilterValue> sprintFilterValues) {
		this.sprintFilterValues = sprintFilterValues == null ? new ArrayList<>() : sprintFilterValues;
	}

	public Mappings getMappings() {
		return mappings;
	}

	public void setMappings(Mappings mappings) {
		this.mappings = mappings;
	}

	public Boolean getDisplayState() {
		return displayState;
	}

	public void setDisplayState(Boolean displayState) {
		this.displayState = displayState;
	}
}
