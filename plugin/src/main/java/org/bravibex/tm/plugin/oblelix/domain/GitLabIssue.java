package org.bravibex.tm.plugin.oblelix.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;

/**
 * A GitLab issue as read from GitLab, immutable. Two issues are equal when they have the same global
 * id. Built with {@link #builder()}; Premium-only attributes (iteration, weight, epic, health status)
 * stay null when read from a Community instance.
 */
public final class GitLabIssue {

	private final String globalId;
	private final String iid;
	private final String title;
	private final String description;
	private final String webUrl;
	private final Integer projectId;
	private final String reference;
	private final Date createdAt;
	private final Date updatedAt;
	private final Date closedAt;
	private final Date dueDate;
	private final String state;
	private final String type;
	private final boolean confidential;
	private final String author;
	private final List<String> assignees;
	private final List<String> labels;
	private final GitLabNamedReferenceDto milestone;
	private final IterationDto iteration;
	private final Integer weight;
	private final GitLabNamedReferenceDto epic;
	private final String healthStatus;
	private final List<GitLabNote> notes;

	private GitLabIssue(Builder builder) {
		this.globalId = builder.globalId;
		this.iid = builder.iid;
		this.title = builder.title;
		this.description = builder.description;
		this.webUrl = builder.webUrl;
		this.projectId = builder.projectId;
		this.reference = builder.reference;
		this.createdAt = builder.createdAt;
		this.updatedAt = builder.updatedAt;
		this.closedAt = builder.closedAt;
		this.dueDate = builder.dueDate;
		this.state = builder.state;
		this.type = builder.type;
		this.confidential = builder.confidential;
		this.author = builder.author;
		// Null lists become empty; List.copyOf detaches the issue from the builder's list and
		// throws on null elements.
		this.assignees = builder.assignees == null ? List.of() : List.copyOf(builder.assignees);
		this.labels = builder.labels == null ? List.of() : List.copyOf(builder.labels);
		this.milestone = builder.milestone;
		this.iteration = builder.iteration;
		this.weight = builder.weight;
		this.epic = builder.epic;
		this.healthStatus = builder.healthStatus;
		// Same rule as assignees and labels: never null, copied, and a null note throws here.
		this.notes = builder.notes == null ? List.of() : List.copyOf(builder.notes);
	}

	/**
	 * A new builder starts with empty lists, confidential false and every other attribute null.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * @return a copy of this issue holding the given notes instead of its own (an empty list for null)
	 */
	public GitLabIssue withNotes(List<GitLabNote> notes) {
		Builder builder = toBuilder();
		// A null list is accepted here; the constructor turns it into an empty one.
		builder.notes = notes;
		return new GitLabIssue(builder);
	}

	/**
	 * @return the numeric id of the issue, taken from its global id ("301" for "gid://gitlab/Issue/301")
	 */
	public String getId() {
		return globalId.substring(globalId.lastIndexOf('/') + 1);
	}

	/**
	 * @return the global id, such as "gid://gitlab/Issue/301"
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * @return the number of the issue inside its project
	 */
	public String getIid() {
		return iid;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the Markdown description, null when empty
	 */
	public String getDescription() {
		return description;
	}

	public String getWebUrl() {
		return webUrl;
	}

	/**
	 * @return the numeric id of the issue's project
	 */
	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * @return the full reference, such as "group/project#12"
	 */
	public String getReference() {
		return reference;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * @return the closing date, null while open
	 */
	public Date getClosedAt() {
		return closedAt;
	}

	/**
	 * @return the due date, null when unset
	 */
	public Date getDueDate() {
		return dueDate;
	}

	/**
	 * @return the raw GitLab state: opened, closed, locked
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return the raw GitLab work item type: ISSUE, INCIDENT, TEST_CASE, REQUIREMENT, ...
	 */
	public String getType() {
		return type;
	}

	public boolean isConfidential() {
		return confidential;
	}

	/**
	 * @return the username of the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @return the usernames of the assignees, never null
	 */
	public List<String> getAssignees() {
		return assignees;
	}

	/**
	 * @return the label titles, never null
	 */
	public List<String> getLabels() {
		return labels;
	}

	/**
	 * @return the milestone, null when none
	 */
	public GitLabNamedReferenceDto getMilestone() {
		return milestone;
	}

	/**
	 * @return the iteration, null when none or on a Community instance
	 */
	public IterationDto getIteration() {
		return iteration;
	}

	/**
	 * @return the weight, null when none or on a Community instance
	 */
	public Integer getWeight() {
		return weight;
	}

	/**
	 * @return the epic, null when none or on a Community instance
	 */
	public GitLabNamedReferenceDto getEpic() {
		return epic;
	}

	/**
	 * @return the raw GitLab health status (onTrack, needsAttention, atRisk), null when none
	 */
	public String getHealthStatus() {
		return healthStatus;
	}

	/**
	 * @return the notes read with the issue (first page only), never null
	 */
	public List<GitLabNote> getNotes() {
		return notes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof is false for null, so no explicit null check is needed; two issues with null
		// global ids are equal.
		return o instanceof GitLabIssue other && Objects.equals(globalId, other.globalId);
	}

	@Override
	public int hashCode() {
		// Matches equals: only the global id counts, and a null one hashes to 0.
		return Objects.hashCode(globalId);
	}

	/**
	 * Must copy every field; one left out here would be lost by withNotes.
	 */
	private Builder toBuilder() {
		Builder builder = new Builder();
		builder.globalId = globalId;
		builder.iid = iid;
		builder.title = title;
		builder.description = description;
		builder.webUrl = webUrl;
		builder.projectId = projectId;
		builder.reference = reference;
		builder.createdAt = createdAt;
		builder.updatedAt = updatedAt;
		builder.closedAt = closedAt;
		builder.dueDate = dueDate;
		builder.state = state;
		builder.type = type;
		builder.confidential = confidential;
		builder.author = author;
		builder.assignees = assignees;
		builder.labels = labels;
		builder.milestone = milestone;
		builder.iteration = iteration;
		builder.weight = weight;
		builder.epic = epic;
		builder.healthStatus = healthStatus;
		builder.notes = notes;
		return builder;
	}

	/**
	 * Mutable builder; lists are copied when the issue is built.
	 */
	public static final class Builder {
		private String globalId;
		private String iid;
		private String title;
		private String description;
		private String webUrl;
		private Integer projectId;
		private String reference;
		private Date createdAt;
		private Date updatedAt;
		private Date closedAt;
		private Date dueDate;
		private String state;
		private String type;
		private boolean confidential;
		private String author;
		/**
		 * Each builder owns its starting lists, but the setters below store the caller's list
		 * itself, so the caller's changes before build() are seen.
		 */
		private List<String> assignees = new ArrayList<>();
		private List<String> labels = new ArrayList<>();
		private GitLabNamedReferenceDto milestone;
		private IterationDto iteration;
		private Integer weight;
		private GitLabNamedReferenceDto epic;
		private String healthStatus;
		private List<GitLabNote> notes = new ArrayList<>();

		private Builder() {
		}

		public Builder globalId(String globalId) {
			this.globalId = globalId;
			return this;
		}

		public Builder iid(String iid) {
			this.iid = iid;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder webUrl(String webUrl) {
			this.webUrl = webUrl;
			return this;
		}

		public Builder projectId(Integer projectId) {
			this.projectId = projectId;
			return this;
		}

		public Builder reference(String reference) {
			this.reference = reference;
			return this;
		}

		public Builder createdAt(Date createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public Builder updatedAt(Date updatedAt) {
			this.updatedAt = updatedAt;
			return this;
		}

		public Builder closedAt(Date closedAt) {
			this.closedAt = closedAt;
			return this;
		}

		public Builder dueDate(Date dueDate) {
			this.dueDate = dueDate;
			return this;
		}

		public Builder state(String state) {
			this.state = state;
			return this;
		}

		public Builder type(String type) {
			this.type = type;
			return this;
		}

		public Builder confidential(boolean confidential) {
			this.confidential = confidential;
			return this;
		}

		public Builder author(String author) {
			this.author = author;
			return this;
		}

		/**
		 * The list is kept by reference and copied only in build(); null is allowed and builds as
		 * empty.
		 */
		public Builder assignees(List<String> assignees) {
			this.assignees = assignees;
			return this;
		}

		public Builder labels(List<String> labels) {
			this.labels = labels;
			return this;
		}

		public Builder milestone(GitLabNamedReferenceDto milestone) {
			this.milestone = milestone;
			return this;
		}

		public Builder iteration(IterationDto iteration) {
			this.iteration = iteration;
			return this;
		}

		public Builder weight(Integer weight) {
			this.weight = weight;
			return this;
		}

		public Builder epic(GitLabNamedReferenceDto epic) {
			this.epic = epic;
			return this;
		}

		public Builder healthStatus(String healthStatus) {
			this.healthStatus = healthStatus;
			return this;
		}

		public Builder notes(List<GitLabNote> notes) {
			this.notes = notes;
			return this;
		}

		/**
		 * May be called more than once; each issue gets its own copies of the lists.
		 */
		public GitLabIssue build() {
			return new GitLabIssue(this);
		}
	}
}
