/* Stand-in for the test-management host: the contract of plug-ins that synchronise a remote tracker. */
package org.bravibex.tm.api.wizard;

/**
 * A plug-in whose synchronisations the host runs on a schedule and shows on its supervision screen.
 */
public interface SynchronisationPlugin {

	/**
	 * The work of one synchronisation round. The host calls this from an authenticated thread and runs
	 * the returned task.
	 */
	Runnable performSynchronisation();

	/**
	 * Which optional columns the supervision screen shows for this plug-in.
	 */
	SupervisionScreenData getSupervisionScreenData();

	/**
	 * The path of the error log of the given synchronisation.
	 */
	String getSyncErrorLogPath(Long syncId);

	/**
	 * The JSON of the attribute mappings a new configuration starts with.
	 */
	String getDefaultAttributeMappings();
}
