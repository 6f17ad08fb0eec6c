/*
 * Plain Jackson data holder for the GitLab settings serialized into a remote synchronisation's
 * options string; GitLabRemoteSynchronisation deserializes it, edits fields through the setters
 * and writes it back. Unknown JSON keys are ignored on reading, so any setting this class does not
 * declare is dropped the next time a setter rewrites the options. Null fields are left out of the
 * written JSON, while the two primitive booleans are always written and read as false when absent.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GitLabSynchronisationConfiguration {
	/**
	 * Raw path without the project name; GitLabRemoteSynchronisation adds the project name when
	 * the path is read.
	 */
	String synchronisationPath;
	String perimeter;
	/**
	 * Null means the list was never set; the ForDto readers map it to an empty list while the
	 * strict readers throw.
	 */
	List<SynchronisationFilterValue> filterValues;
	List<SynchronisationFilterValue> sprintFilterValues;
	String hierarchy; // name of a SyncedRequirementHierarchy constant
	String sprintSynchronisationPath;
	String sprintSelectValue;
	String sprintRemoteSelectType;
	/**
	 * The four counts stay null until a synchronisation report is saved, and removing sprint
	 * synchronisation clears the sprint counts again.
	 */
	Integer synchronizedRequirementsCount;
	Integer unprocessedRequirementsCount;
	Integer synchronizedSprintTicketsCount;
	Integer unprocessedSprintTicketsCount;
	/**
	 * Primitive, so it is written even when false and reads as false when missing.
	 */
	boolean statusLabelEnabled;
	String statusLabelPrefix;
	/**
	 * setSynchronizedAndUnprocessedCounts reads this flag to decide whether sprint ticket counts
	 * are saved.
	 */
	boolean sprintSynchronisationEnable;

	public String getSynchronisationPath() {
		return synchronisationPath;
	}

	public void setSynchronisationPath(String synchronisationPath) {
		this.synchronisationPath = synchronisationPath;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(String perimeter) {
		this.perimeter = perimeter;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) {
		this.filterValues = filterValues;
	}

	public List<SynchronisationFilterValue> getSprintFilterValues() {
		return sprintFilterValues;
	}

	public void setSprintFilterValues(List<SynchronisationFilterValue> sprintFilterValues) {
		this.sprintFilterValues = sprintFilterValues;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getSprintSynchronisationPath() {
		return sprintSynchronisationPath;
	}

	public void setSprintSynchronisationPath(String sprintSynchronisationPath) {
		this.sprintSynchronisationPath = sprintSynchronisationPath;
	}

	public boolean isSprintSynchronisationEnable() {
		return sprintSynchronisationEnable;
	}

	public void setSprintSynchronisationEnable(boolean sprintSynchronisationEnable) {
		this.sprintSynchronisationEnable = sprintSynchronisationEnable;
	}

	public String getSprintSelectValue() {
		return sprintSelectValue;
	}

	public void setSprintSelectValue(String sprintSelectValue) {
		this.sprintSelectValue = sprintSelectValue;
	}

	public String getSprintRemoteSelectType() {
		return sprintRemoteSelectType;
	}

	public void setSprintRemoteSelectType(String sprintRemoteSelectType) {
		this.sprintRemoteSelectType = sprintRemoteSelectType;
	}

	public Integer getSynchronizedRequirementsCount() {
		return synchronizedRequirementsCount;
	}

	public void setSynchronizedRequirementsCount(Integer synchronizedRequirementsCount) {
		this.synchronizedRequirementsCount = synchronizedRequirementsCount;
	}

	public Integer getUnprocessedRequirementsCount() {
		return unprocessedRequirementsCount;
	}

	public void setUnprocessedRequirementsCount(Integer unprocessedRequirementsCount) {
		this.unprocessedRequirementsCount = unprocessedRequirementsCount;
	}

	public Integer getSynchronizedSprintTicketsCount() {
		return synchronizedSprintTicketsCount;
	}

	public void setSynchronizedSprintTicketsCount(Integer synchronizedSprintTicketsCount) {
		this.synchronizedSprintTicketsCount = synchronizedSprintTicketsCount;
	}

	public Integer getUnprocessedSprintTicketsCount() {
		return unprocessedSprintTicketsCount;
	}

	public void setUnprocessedSprintTicketsCount(Integer unprocessedSprintTicketsCount) {
		this.unprocessedSprintTicketsCount = unprocessedSprintTicketsCount;
	}

	public boolean isStatusLabelEnabled() {
		return statusLabelEnabled;
	}

	public void setStatusLabelEnabled(boolean statusLabelEnabled) {
		this.statusLabelEnabled = statusLabelEnabled;
	}

	public String getStatusLabelPrefix() {
		return statusLabelPrefix;
	}

	public void setStatusLabelPrefix(String statusLabelPrefix) {
		this.statusLabelPrefix = statusLabelPrefix;
	}
}
