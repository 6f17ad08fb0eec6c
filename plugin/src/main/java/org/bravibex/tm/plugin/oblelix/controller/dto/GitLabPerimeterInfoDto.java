/*
 * Mutable holder for data about one GitLab perimeter: users, labels, milestones, iterations,
 * epics, boards, issue types and whether the instance is a community one. Every field starts as
 * null or false and is filled through its setter. No setter checks or links to another field, so
 * callers must keep related values, such as the two label forms, consistent themselves.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.bravibex.tm.plugin.oblelix.controller.model.Mappings;

public class GitLabPerimeterInfoDto {

	private List<GitLabUserDto> users;
	/**
	 * The plain label names and the detailed `Mappings.Labels` are set separately, and updating
	 * one does not update the other.
	 */
	private Set<String> labels;
	private Mappings.Labels detailedLabels;
	private List<MilestoneDto> milestones;
	private List<IterationDto> iterations;
	private List<GitLabNamedReferenceDto> epics;
	private List<GitLabNamedReferenceDto> boards;
	private List<GitLabIssueType> issueTypes;

	/**
	 * Keeps `isCommunityInstance` as the JSON name; the `isCommunityInstance()` getter alone would
	 * map to `communityInstance`.
	 */
	@JsonProperty("isCommunityInstance")
	private boolean isCommunityInstance;

	public List<GitLabUserDto> getUsers() {
		return users;
	}

	public void setUsers(List<GitLabUserDto> users) {
		this.users = users;
	}

	public Set<String> getLabels() {
		return labels;
	}

	public void setLabels(Set<String> labels) {
		this.labels = labels;
	}

	public List<MilestoneDto> getMilestones() {
		return milestones;
	}

	public void setMilestones(List<MilestoneDto> milestones) {
		this.milestones = milestones;
	}

	public List<IterationDto> getIterations() {
		return iterations;
	}

	public void setIterations(List<IterationDto> iterations) {
		this.iterations = iterations;
	}

	public List<GitLabNamedReferenceDto> getEpics() {
		return epics;
	}

	public void setEpics(List<GitLabNamedReferenceDto> epics) {
		this.epics = epics;
	}

	public List<GitLabNamedReferenceDto> getBoards() {
		return boards;
	}

	public void setBoards(List<GitLabNamedReferenceDto> boards) {
		this.boards = boards;
	}

	public boolean isCommunityInstance() {
		return isCommunityInstance;
	}

	/**
	 * The parameter name differs from the field, so the unqualified assignment targets the field.
	 */
	public void setCommunityInstance(boolean communityInstance) {
		isCommunityInstance = communityInstance;
	}

	public List<GitLabIssueType> getIssueTypes() {
		return issueTypes;
	}

	public void setIssueTypes(List<GitLabIssueType> issueTypes) {
		this.issueTypes = issueTypes;
	}

	public Mappings.Labels getDetailedLabels() {
		return detailedLabels;
	}

	public void setDetailedLabels(Mappings.Labels detailedLabels) {
		this.detailedLabels = detailedLabels;
	}
}
