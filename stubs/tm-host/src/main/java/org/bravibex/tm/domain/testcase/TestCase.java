/* Stand-in for the test-management host: a test case of a project. */
package org.bravibex.tm.domain.testcase;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.bravibex.tm.domain.project.Project;

/**
 * A test case of a project.
 */
@Entity
@Table(name = "test_case")
public class TestCase {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	protected TestCase() {
	}

	public TestCase(Project project, String name) {
		this.project = project;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
