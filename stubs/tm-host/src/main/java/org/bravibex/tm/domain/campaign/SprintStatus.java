/* Stand-in for the test-management host: the states of a sprint. */
package org.bravibex.tm.domain.campaign;

/**
 * State of a sprint.
 */
public enum SprintStatus {
	UPCOMING,
	OPEN,
	CLOSED
}
