/*
 * Flattens either a GitLab milestone DTO or an iteration DTO into one sprint shape with id, name,
 * dates, state name and upcoming/expired flags, so later code can handle both sources alike. The
 * iteration group is null for milestones and set only from iterations. Neither constructor sets
 * the issue list, so it stays null until setGitLabIssues is called.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import java.util.Date;
import java.util.List;

import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.MilestoneDto;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationState;
import org.bravibex.tm.plugin.oblelix.service.SynchronizedSprintService;

public class SprintToCreate {
	private long id;
	private String name;
	private Date startDate;
	private Date endDate;
	private String status;
	private String iterationGroup;
	private List<GitLabIssue> gitLabIssues;
	private boolean isUpcoming;
	private boolean isExpired;

	/**
	 * Leaves every field at its Java default: zero id, false flags and null references.
	 */
	public SprintToCreate() {
	}

	public SprintToCreate(MilestoneDto milestone) {
		this.id = SynchronizedSprintService.extractIdFromGitLabId(milestone.getId());
		this.name = milestone.getTitle();
		this.startDate = milestone.getStartDate();
		this.endDate = milestone.getDueDate();
		// status holds the state's enum constant name, not a display label.
		this.status = milestone.getState().name();
		this.iterationGroup = null;
		this.isUpcoming = milestone.isUpcoming();
		this.isExpired = milestone.isExpired();
	}

	public SprintToCreate(IterationDto iteration) {
		this.id = SynchronizedSprintService.extractIdFromGitLabId(iteration.getId());
		// Prefixes the group to the generated name; for example, group "Team A" and generated name
		// "Sprint 2" give "Team A : Sprint 2".
		this.name = iteration.getIterationGroup() + " : " + iteration.generateIterationName();
		this.startDate = iteration.getStartDate();
		this.endDate = iteration.getDueDate();
		this.status = iteration.getState().name();
		this.iterationGroup = iteration.getIterationGroup();
		// Only UPCOMING sets isUpcoming and only CLOSED sets isExpired; any other state leaves
		// both false, whereas milestones take both flags straight from the DTO.
		this.isUpcoming = iteration.getState() == IterationState.UPCOMING;
		this.isExpired = iteration.getState() == IterationState.CLOSED;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIterationGroup() {
		return iterationGroup;
	}

	public void setIterationGroup(String iterationGroup) {
		this.iterationGroup = iterationGroup;
	}

	public List<GitLabIssue> getGitLabIssues() {
		return gitLabIssues;
	}

	public void setGitLabIssues(List<GitLabIssue> gitLabIssues) {
		this.gitLabIssues = gitLabIssues;
	}

	public boolean isUpcoming() {
		return isUpcoming;
	}

	public void setUpcoming(boolean upcoming) {
		isUpcoming = upcoming;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean expired) {
		isExpired = expired;
	}
}
