/* Stand-in for the test-management host: the credentials store, reading the token kept with each server. */
package org.bravibex.tm.service.internal.servers;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.service.servers.CredentialsProvider;

/**
 * Application-level credentials are token credentials made of the token stored with the server.
 */
@Service
public class CredentialsProviderImpl implements CredentialsProvider {

	@Override
	public Optional<Credentials> getAppLevelCredentials(BugTracker server) {
		String token = server.getToken();
		if (token == null || token.isBlank()) {
			return Optional.empty();
		}
		return Optional.of(new TokenAuthCredentials(token));
	}
}
