/*
 * Read-only view of a `RemoteSynchronisation`, created only through the static factory. Basic
 * fields are copied from the synchronisation, and GitLab-specific ones are derived through static
 * helpers of `GitLabRemoteSynchronisation`. Sprint fields, mappings and `displayState` are filled
 * only when sprint synchronisation is enabled; otherwise they stay null. The status label flag
 * combines the synchronisation's own setting with the project-level configuration.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import java.util.Date;
import java.util.List;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.controller.model.Mappings;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;

public final class SynchronisationDto {

	private final long id;
	private final String serverName;
	private final long serverId;
	private final String name;
	private final String synchronisationPath;
	private final Date lastSyncDate;
	private final Date lastSuccessfulSyncDate;
	private final String lastStatus;
	private final String status;
	private final boolean isEnabled;
	private final String perimeter;
	private final String remoteSelectType;
	private final String remoteSelectValue;
	private final String syncedRequirementHierarchy;
	private final List<SynchronisationFilterValue> filterValues;
	private final Integer synchronizedRequirementsCount;
	private final Integer unprocessedRequirementsCount;
	private final boolean statusLabelEnabled;
	private final String statusLabelPrefix;
	private final boolean sprintSynchronisationEnable;
	/**
	 * These fields are not final because only the sprint branch of the constructor assigns them;
	 * otherwise they remain null.
	 */
	private List<SynchronisationFilterValue> sprintFilterValues;
	private String sprintSynchronisationPath;
	private String sprintSelectValue;
	private String sprintRemoteSelectType;
	private Integer synchronizedSprintTicketsCount;
	private Integer unprocessedSprintTicketsCount;
	private Mappings mappings;
	private Boolean displayState;

	/**
	 * `getServer()`, `getLastSynchronisationStatus()` and `getSynchronisationStatus()` are
	 * dereferenced directly, so each must be non-null or construction throws.
	 */
	private SynchronisationDto(RemoteSynchronisation sync, Mappings mappings, Boolean displayState, UserConfiguration projectLevelConfiguration) {
		this.id = sync.getId();
		this.serverName = sync.getServer().getName();
		this.serverId = sync.getServer().getId();
		this.name = sync.getName();
		this.synchronisationPath = GitLabRemoteSynchronisation.getSynchronisationPath(sync);
		this.lastSyncDate = sync.getLastSyncDate();
		this.lastSuccessfulSyncDate = sync.getLastSuccessfulSyncDate();
		// Both statuses are stored as enum constant names, turning them into plain strings for the
		// view.
		this.lastStatus = sync.getLastSynchronisationStatus().name();
		this.status = sync.getSynchronisationStatus().name();
		this.isEnabled = sync.isSynchronisationEnable();
		this.perimeter = GitLabRemoteSynchronisation.getPerimeter(sync);
		this.remoteSelectType = sync.getSelectType();
		this.remoteSelectValue = sync.getSelectValue();
		// The hierarchy kind is likewise reduced to its enum name.
		this.syncedRequirementHierarchy = GitLabRemoteSynchronisation.getSyncedRequirementHierarchy(sync).name();
		this.filterValues = GitLabRemoteSynchronisation.getFilterValuesForDto(sync);
		this.synchronizedRequirementsCount = GitLabRemoteSynchronisation.getSynchronizedRequirementsCount(sync);
		this.unprocessedRequirementsCount = GitLabRemoteSynchronisation.getUnprocessedRequirementsCount(sync);
		// True only when both flags are true: an enabled synchronisation under a project with
		// status labels off gives false. Because `&&` short-circuits, `projectLevelConfiguration`
		// is only dereferenced when the synchronisation flag is true.
		this.statusLabelEnabled = GitLabRemoteSynchronisation.isStatusLabelEnabled(sync) && projectLevelConfiguration.isStatusLabelEnabled();
		this.statusLabelPrefix = GitLabRemoteSynchronisation.getStatusLabelPrefix(sync);
		// When sprint synchronisation is off, this branch leaves all sprint fields, mappings and
		// `displayState` null, whatever the caller passed.
		if (GitLabRemoteSynchronisation.isSprintSynchronisationEnable(sync)) {
			this.sprintSynchronisationEnable = true;
			this.sprintFilterValues = GitLabRemoteSynchronisation.getSprintFilterValuesForDto(sync);
			this.sprintSynchronisationPath = GitLabRemoteSynchronisation.getSprintSynchronisationPath(sync);
			this.sprintSelectValue = GitLabRemoteSynchronisation.getSprintSelectValue(sync);
			this.sprintRemoteSelectType = GitLabRemoteSynchronisation.getSprintSelectType(sync);
			this.synchronizedSprintTicketsCount = GitLabRemoteSynchronisation.getSynchronizedSprintTicketsCount(sync);
			this.unprocessedSprintTicketsCount = GitLabRemoteSynchronisation.getUnprocessedSprintTicketsCount(sync);
			// The `mappings` and `displayState` arguments are only kept in this branch.
			this.mappings = mappings;
			this.displayState = displayState;
		} else {
			this.sprintSynchronisationEnable = false;
		}
	}

	/**
	 * Sole way to build an instance, since the constructor is private; it passes every argument
	 * through unchanged.
	 */
	public static SynchronisationDto fromRemoteSynchronisationAndConfiguration(RemoteSynchronisation sync, Mappings mappings, Boolean displayState, UserConfiguration projectLevelConfiguration) {
		return new SynchronisationDto(sync, mappings, displayState, projectLevelConfiguration);
	}

	public long getId() {
		return id;
	}

	public String getServerName() {
		return serverName;
	}

	public long getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	public Date getLastSuccessfulSyncDate() {
		return lastSuccessfulSyncDate;
	}

	public String getLastStatus() {
		return lastStatus;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Delegates to `isEnabled()`, so the same flag appears under two bean property names,
	 * `isEnabled` and `enabled`.
	 */
	public boolean getIsEnabled() {
		return isEnabled();
	}

	public String getPerimeter() {
		return perimeter;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getRemoteSelectType() {
		return remoteSelectType;
	}

	public String getRemoteSelectValue() {
		return remoteSelectValue;
	}

	public String getSyncedRequirementHierarchy() {
		return syncedRequirementHierarchy;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	/**
	 * Null unless sprint synchronisation was enabled at construction, as are the other sprint
	 * getters, `getMappings` and `isDisplayState`.
	 */
	public List<SynchronisationFilterValue> getSprintFilterValues() {
		return sprintFilterValues;
	}

	public boolean isSprintSynchronisationEnable() {
		return sprintSynchronisationEnable;
	}

	public String getSprintSynchronisationPath() {
		return sprintSynchronisationPath;
	}

	public String getSprintSelectValue() {
		return sprintSelectValue;
	}

	public String getSprintRemoteSelectType() {
		return sprintRemoteSelectType;
	}

	public Integer getSynchronizedRequirementsCount() {
		return synchronizedRequirementsCount;
	}

	public Integer getUnprocessedRequirementsCount() {
		return unprocessedRequirementsCount;
	}

	public Integer getSynchronizedSprintTicketsCount() {
		return synchronizedSprintTicketsCount;
	}

	public Integer getUnprocessedSprintTicketsCount() {
		return unprocessedSprintTicketsCount;
	}

	public Mappings getMappings() {
		return mappings;
	}

	/**
	 * Returns the boxed value, which is null when sprint synchronisation is off or when the caller
	 * passed null.
	 */
	public Boolean isDisplayState() {
		return displayState;
	}

	/**
	 * Already combined with the project-level flag in the constructor, so it can be false even
	 * when the synchronisation itself enables status labels.
	 */
	public boolean isStatusLabelEnabled() {
		return statusLabelEnabled;
	}

	public String getStatusLabelPrefix() {
		return statusLabelPrefix;
	}
}
