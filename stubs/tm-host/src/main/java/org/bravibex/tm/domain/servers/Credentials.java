/* Stand-in for the test-management host: credentials for a remote server. */
package org.bravibex.tm.domain.servers;

/**
 * Credentials the host holds for a remote server.
 */
public interface Credentials {
}
