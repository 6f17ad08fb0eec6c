/* Stand-in for the test-management host: the outcome of a synchronisation round. */
package org.bravibex.tm.domain.synchronisation;

/**
 * State of a synchronisation: never run yet, or the outcome of its last round.
 */
public enum SynchronisationStatus {
	NEVER_EXECUTED,
	SUCCESS,
	FAILURE
}
