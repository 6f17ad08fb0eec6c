/* Stand-in for the test-management host: the statuses of a test execution. */
package org.bravibex.tm.domain.execution;

/**
 * Status of the last execution of a test plan item; READY and RUNNING mean it has no result yet.
 */
public enum ExecutionStatus {
	READY,
	RUNNING,
	SUCCESS,
	FAILURE,
	BLOCKED,
	UNTESTABLE;

	/**
	 * Whether the status is a result (the execution is over).
	 */
	public boolean isTerminal() {
		return this != READY && this != RUNNING;
	}
}
