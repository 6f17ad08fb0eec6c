/* Stand-in for the test-management host: a group of sprints in a project's campaign library. */
package org.bravibex.tm.domain.campaign;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.bravibex.tm.domain.project.Project;

/**
 * A node of a project's campaign library that holds sprints.
 */
@Entity
@Table(name = "sprint_group")
public class SprintGroup {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	protected SprintGroup() {
	}

	public SprintGroup(Project project, String name) {
		this.project = project;
		this.name = name;
	}

	public Long getId() {
		return id;
	}
}
