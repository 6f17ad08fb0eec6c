/* Stand-in for the test-management host: token credentials for a remote server. */
package org.bravibex.tm.domain.servers;

/**
 * Credentials made of one access token.
 */
public class TokenAuthCredentials implements Credentials {

	private final String token;

	public TokenAuthCredentials(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
