/* Stand-in for the test-management host: a folder of a project's requirement library. */
package org.bravibex.tm.domain.requirement;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.bravibex.tm.domain.project.Project;

/**
 * A folder of the requirement library of a project; a folder without parent sits at the library root.
 */
@Entity
@Table(name = "requirement_folder")
public class RequirementFolder {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	@ManyToOne(fetch = FetchType.LAZY)
	private RequirementFolder parent;

	protected RequirementFolder() {
	}

	public RequirementFolder(Project project, RequirementFolder parent, String name) {
		this.project = project;
		this.parent = parent;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Project getProject() {
		return project;
	}

	/**
	 * The parent folder, or null at the library root.
	 */
	public RequirementFolder getParent() {
		return parent;
	}
}
