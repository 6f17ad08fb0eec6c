package org.bravibex.tm.plugin.oblelix.controller.execPlan;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;

/**
 * Request of the wizard's issue search: the GitLab server (bug tracker id), the perimeter (full
 * path of a GitLab project or group), the project of the selected campaign or iteration, and
 * optional filters, the same as those of a synchronisation.
 */
public class IssueRequestModel {

	/**
	 * There are no setters and no defaults, so an absent key leaves its field null. That includes
	 * filterValues, so callers must handle null filters.
	 */
	private Long serverId;

	private String perimeter;

	private Long projectId;

	private List<SynchronisationFilterValue> filterValues;

	public Long getServerId() {
		return serverId;
	}

	public String getPerimeter() {
		return perimeter;
	}

	public Long getProjectId() {
		return projectId;
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return filterValues;
	}
}
