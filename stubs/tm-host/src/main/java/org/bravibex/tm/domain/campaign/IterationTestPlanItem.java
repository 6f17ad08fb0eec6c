/* Stand-in for the test-management host: a test case planned in an iteration, with its execution status. */
package org.bravibex.tm.domain.campaign;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import org.bravibex.tm.domain.execution.ExecutionStatus;
import org.bravibex.tm.domain.testcase.TestCase;

/**
 * An entry of an iteration's test plan: a test case and the status of its last execution (READY until it
 * is run).
 */
@Entity
@Table(name = "iteration_test_plan_item")
public class IterationTestPlanItem {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Iteration iteration;

	@ManyToOne(fetch = FetchType.LAZY)
	private TestCase testCase;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private ExecutionStatus executionStatus = ExecutionStatus.READY;

	protected IterationTestPlanItem() {
	}

	public IterationTestPlanItem(Iteration iteration, TestCase testCase) {
		this.iteration = iteration;
		this.testCase = testCase;
	}

	public TestCase getTestCase() {
		return testCase;
	}

	public void setExecutionStatus(ExecutionStatus executionStatus) {
		this.executionStatus = executionStatus;
	}
}
