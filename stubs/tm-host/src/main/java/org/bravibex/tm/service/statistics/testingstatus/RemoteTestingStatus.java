/* Stand-in for the test-management host: the testing status of a remote item. */
package org.bravibex.tm.service.statistics.testingstatus;

import org.bravibex.tm.domain.execution.ExecutionStatus;

/**
 * The testing status of a remote item, summed up from its statistics.
 */
public enum RemoteTestingStatus {
	/** No test plan item tests it. */
	NOT_PLANNED,
	/** Planned, nothing executed yet. */
	NOT_RUN,
	/** Some executions are over, none failed or was blocked. */
	IN_PROGRESS,
	/** An execution failed or was blocked. */
	FAILED,
	/** Every execution is over, none failed or was blocked. */
	PASSED;

	/**
	 * The one status that describes the statistics: FAILED wins, then NOT_PLANNED, NOT_RUN, IN_PROGRESS and
	 * PASSED.
	 */
	public static RemoteTestingStatus findStatus(RemoteRequirementStatistics statistics) {
		if (statistics.getCount(ExecutionStatus.FAILURE) > 0 || statistics.getCount(ExecutionStatus.BLOCKED) > 0) {
			return FAILED;
		}
		if (statistics.getTotal() == 0) {
			return NOT_PLANNED;
		}
		if (statistics.getExecuted() == 0) {
			return NOT_RUN;
		}
		if (statistics.getExecuted() < statistics.getTotal()) {
			return IN_PROGRESS;
		}
		return PASSED;
	}
}
