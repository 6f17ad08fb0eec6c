/* Stand-in for the test-management host: the testing statistics of one remote item. */
package org.bravibex.tm.service.statistics.testingstatus;

import java.util.EnumMap;
import java.util.Map;

import org.bravibex.tm.domain.execution.ExecutionStatus;

/**
 * Counts of the test plan items that test a remote item (through the test cases covering its
 * requirements), by execution status.
 */
public class RemoteRequirementStatistics {

	private final Map<ExecutionStatus, Integer> counts = new EnumMap<>(ExecutionStatus.class);

	/**
	 * Counts one more test plan item with the given status.
	 */
	public void add(ExecutionStatus status) {
		counts.merge(status, 1, Integer::sum);
	}

	/**
	 * The number of test plan items with the status.
	 */
	public int getCount(ExecutionStatus status) {
		return counts.getOrDefault(status, 0);
	}

	/**
	 * The number of test plan items.
	 */
	public int getTotal() {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/**
	 * The number of test plan items whose execution is over.
	 */
	public int getExecuted() {
		return counts.entrySet().stream().filter(e -> e.getKey().isTerminal()).mapToInt(Map.Entry::getValue).sum();
	}
}
