/* Stand-in for the test-management host: a project (or project template). */
package org.bravibex.tm.domain.project;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A project: it owns a requirement library, a campaign library and test cases. A template project only
 * carries configuration for the projects bound to it.
 */
@Entity
@Table(name = "project")
public class Project {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private boolean template;

	protected Project() {
	}

	public Project(String name, boolean template) {
		this.name = name;
		this.template = template;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isTemplate() {
		return template;
	}
}
