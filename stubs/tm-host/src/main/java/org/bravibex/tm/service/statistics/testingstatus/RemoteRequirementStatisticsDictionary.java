/* Stand-in for the test-management host: the testing statistics of remote items, by server and remote key. */
package org.bravibex.tm.service.statistics.testingstatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bravibex.tm.domain.execution.ExecutionStatus;

/**
 * Testing statistics and synchronised requirements, by (server id, remote key). Several requirements
 * synchronised from the same remote item have their statistics merged.
 */
public class RemoteRequirementStatisticsDictionary {

	private record RemoteKey(Long serverId, String remoteKey) {
	}

	private final Map<RemoteKey, RemoteRequirementStatistics> statistics = new HashMap<>();
	private final Map<RemoteKey, Set<Long>> requirementIds = new HashMap<>();

	/**
	 * Records a requirement synchronised from the remote item.
	 */
	public void addRequirement(Long serverId, String remoteKey, Long requirementId) {
		requirementIds.computeIfAbsent(new RemoteKey(serverId, remoteKey), k -> new HashSet<>()).add(requirementId);
	}

	/**
	 * Counts a test plan item that tests the remote item.
	 */
	public void addExecutionStatus(Long serverId, String remoteKey, ExecutionStatus status) {
		statistics.computeIfAbsent(new RemoteKey(serverId, remoteKey), k -> new RemoteRequirementStatistics()).add(status);
	}

	/**
	 * The merged statistics of the remote item; empty statistics (never null) when nothing tests it.
	 */
	public RemoteRequirementStatistics getMergedStatistics(Long serverId, String remoteKey) {
		return statistics.getOrDefault(new RemoteKey(serverId, remoteKey), new RemoteRequirementStatistics());
	}

	/**
	 * The ids of the requirements synchronised from the remote item; empty when there are none.
	 */
	public Set<Long> getRequirementIdsForRemote(Long serverId, String remoteKey) {
		return Collections.unmodifiableSet(requirementIds.getOrDefault(new RemoteKey(serverId, remoteKey), Set.of()));
	}
}
