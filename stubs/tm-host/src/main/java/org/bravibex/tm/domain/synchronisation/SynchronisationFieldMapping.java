/* Stand-in for the test-management host: a mapping from a remote field to a host field. */
package org.bravibex.tm.domain.synchronisation;

/**
 * Maps a remote field to a field of the host's requirements.
 */
public interface SynchronisationFieldMapping {

	/**
	 * The host field this mapping fills.
	 */
	String getSquashField();
}
