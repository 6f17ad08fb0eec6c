/*
 * Holds one GitLab issue's identity, display data and three nullable Boolean sync flags as a
 * mutable bean. Values arrive through the constructors or setters. resetSyncFlags forces the flags
 * to false. mergeWith fills only the fields that are still null from another instance, so values
 * already set win, and a null flag means "not yet known" rather than false.
 */
package org.bravibex.tm.plugin.oblelix.domain.execplan;

import java.util.List;

public class ExecplanGitLabIssue {

	private String id;
	private String reference;
	private String url;
	private String summary;
	private List<String> labels;
	private List<String> assignees;
	/**
	 * These are Boolean objects, not primitives, so null stays distinct from false; mergeWith
	 * relies on this to tell an unset flag from one that is set to false.
	 */
	private Boolean syncedAsFeature;
	private Boolean syncedAsIssue;
	private Boolean featureIsCovered;

	public ExecplanGitLabIssue(String id, String reference, String url, String summary, List<String> labels, List<String> assignees, Boolean syncedAsFeature, Boolean syncedAsIssue, Boolean featureIsCovered) {
		this.id = id;
		this.reference = reference;
		this.url = url;
		this.summary = summary;
		this.labels = labels;
		this.assignees = assignees;
		this.syncedAsFeature = syncedAsFeature;
		this.syncedAsIssue = syncedAsIssue;
		this.featureIsCovered = featureIsCovered;
	}

	/**
	 * Constructor without the syncedAsFeature / syncedAsIssue / featureIsCovered flags, which are left null.
	 */
	public ExecplanGitLabIssue(String id, String reference, String url, String summary, List<String> labels, List<String> assignees) {
		this(id, reference, url, summary, labels, assignees, null, null, null);
	}

	/**
	 * Only the id is set here; every other field stays null, ready to be filled by the setters or
	 * by mergeWith.
	 */
	public ExecplanGitLabIssue(String id) {
		this.id = id;
	}

	public ExecplanGitLabIssue() {
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<String> getAssignees() {
		return assignees;
	}

	public void setAssignees(List<String> assignees) {
		this.assignees = assignees;
	}

	public Boolean getSyncedAsFeature() {
		return syncedAsFeature;
	}

	public void setSyncedAsFeature(Boolean syncedAsFeature) {
		this.syncedAsFeature = syncedAsFeature;
	}

	public Boolean getSyncedAsIssue() {
		return syncedAsIssue;
	}

	public void setSyncedAsIssue(Boolean syncedAsIssue) {
		this.syncedAsIssue = syncedAsIssue;
	}

	public Boolean getFeatureIsCovered() {
		return featureIsCovered;
	}

	public void setFeatureIsCovered(Boolean featureIsCovered) {
		this.featureIsCovered = featureIsCovered;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The flags become false rather than null, so a later mergeWith will no longer copy them from
	 * another instance.
	 */
	public void resetSyncFlags() {
		this.syncedAsFeature = Boolean.FALSE;
		this.syncedAsIssue = Boolean.FALSE;
		this.featureIsCovered = Boolean.FALSE;
	}

	/**
	 * Copies each field from other only where this one is null, and keeps non-null values here,
	 * including false flags and empty lists. Example: if this has id "5" and a null url, and other
	 * has id "7" and url "u", the result has id "5" and url "u". Lists are assigned by reference,
	 * so both objects then share them. A null other throws NullPointerException as soon as any
	 * field here is null.
	 */
	public void mergeWith(ExecplanGitLabIssue other) {

		if (this.id == null) {
			this.id = other.id;
		}

		if (this.reference == null) {
			this.reference = other.reference;
		}

		if (this.url == null) {
			this.url = other.url;
		}

		if (this.labels == null) {
			this.labels = other.labels;
		}

		if (this.summary == null) {
			this.summary = other.summary;
		}

		if (this.assignees == null) {
			this.assignees = other.assignees;
		}

		if (this.syncedAsFeature == null) {
			this.syncedAsFeature = other.syncedAsFeature;
		}

		if (this.syncedAsIssue == null) {
			this.syncedAsIssue = other.syncedAsIssue;
		}

		if (this.featureIsCovered == null) {
			this.featureIsCovered = other.featureIsCovered;
		}

	}
}
