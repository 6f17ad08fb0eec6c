/* Stand-in for the test-management host: a requirement of a project's requirement library. */
package org.bravibex.tm.domain.requirement;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import org.bravibex.tm.domain.project.Project;

/**
 * A requirement: a node of a project's requirement library (in a folder, or at the root when it has none)
 * with its versions, the last being the current one. Its name is the name of its current version. A
 * synchronised requirement has a sync extender.
 */
@Entity
@Table(name = "requirement")
public class Requirement {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	@ManyToOne(fetch = FetchType.LAZY)
	private RequirementFolder folder;

	@OneToMany(mappedBy = "requirement", cascade = CascadeType.ALL)
	@OrderBy("versionNumber")
	private List<RequirementVersion> versions = new ArrayList<>();

	@OneToOne(mappedBy = "requirement", fetch = FetchType.LAZY)
	private RequirementSyncExtender syncExtender;

	protected Requirement() {
	}

	/**
	 * A new requirement whose current version is the given one; the version is linked back to it.
	 */
	public Requirement(RequirementVersion version) {
		versions.add(version);
		version.setRequirement(this);
	}

	public Long getId() {
		return id;
	}

	public Project getProject() {
		return project;
	}

	/**
	 * The folder holding the requirement, or null at the library root.
	 */
	public RequirementFolder getFolder() {
		return folder;
	}

	/**
	 * Places the requirement in the given folder of the given project (null folder: the library root).
	 */
	public void moveTo(Project project, RequirementFolder folder) {
		this.project = project;
		this.folder = folder;
	}

	/**
	 * The last version, or null when the requirement has none.
	 */
	public RequirementVersion getCurrentVersion() {
		return versions.isEmpty() ? null : versions.getLast();
	}

	/**
	 * The name of the current version, or null when the requirement has none.
	 */
	public String getName() {
		RequirementVersion current = getCurrentVersion();
		return current == null ? null : current.getName();
	}

	public RequirementSyncExtender getSyncExtender() {
		return syncExtender;
	}

	public void setSyncExtender(RequirementSyncExtender syncExtender) {
		this.syncExtender = syncExtender;
	}
}
