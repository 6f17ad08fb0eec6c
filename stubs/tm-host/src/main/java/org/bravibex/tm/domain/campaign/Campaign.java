/* Stand-in for the test-management host: a campaign of a project's campaign library. */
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
 * A campaign of a project: it holds iterations and a test plan.
 */
@Entity
@Table(name = "campaign")
public class Campaign {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	protected Campaign() {
	}

	public Campaign(Project project, String name) {
		this.project = project;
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
}
