/* Stand-in for the test-management host: whether a synchronised requirement is still in its sync perimeter. */
package org.bravibex.tm.domain.requirement;

/**
 * Whether the remote item of a synchronised requirement was still selected by its synchronisation.
 */
public enum RemoteRequirementPerimeterStatus {
	IN_CURRENT_PERIMETER,
	OUT_OF_CURRENT_PERIMETER
}
