/* Stand-in for the test-management host: the service that hands out credentials for remote servers. */
package org.bravibex.tm.service.servers;

import java.util.Optional;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;

/**
 * Credentials the host holds for remote servers.
 */
public interface CredentialsProvider {

	/**
	 * The application-level credentials of the server, or empty when none are stored.
	 */
	Optional<Credentials> getAppLevelCredentials(BugTracker server);
}
