/* Stand-in for the test-management host: a test case covering a requirement version. */
package org.bravibex.tm.domain.testcase;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.bravibex.tm.domain.requirement.RequirementVersion;

/**
 * Records that a test case verifies a requirement version.
 */
@Entity
@Table(name = "requirement_version_coverage")
public class RequirementVersionCoverage {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private TestCase testCase;

	@ManyToOne(fetch = FetchType.LAZY)
	private RequirementVersion requirementVersion;

	protected RequirementVersionCoverage() {
	}

	public RequirementVersionCoverage(TestCase testCase, RequirementVersion requirementVersion) {
		this.testCase = testCase;
		this.requirementVersion = requirementVersion;
	}
}
