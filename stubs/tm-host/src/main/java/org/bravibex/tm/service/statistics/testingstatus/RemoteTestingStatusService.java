/* Stand-in for the test-management host: the service that sums up how remote items are tested. */
package org.bravibex.tm.service.statistics.testingstatus;

/**
 * Testing statistics of synchronised requirements, for reporting them to the remote servers.
 */
public interface RemoteTestingStatusService {

	/**
	 * The testing statistics of the requirements synchronised by the plug-in's synchronisations, by server
	 * and remote key.
	 */
	RemoteRequirementStatisticsDictionary getRemoteRequirementStatisticsDictionary(String pluginId);
}
