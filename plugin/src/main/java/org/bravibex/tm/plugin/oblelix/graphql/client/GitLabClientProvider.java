/*
 * Turns a bugtracker id into a ready GitLabClient. It loads the BugTracker entity, fetches its
 * app-level token credentials, appends the GraphQL path to the server URL and asks its own
 * GitLabClientPool for a cached or fresh client. The pool lives as long as this service instance,
 * so clients are reused across calls while URL and token stay the same.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.plugin.oblelix.exception.NoCredentialsException;
import org.bravibex.tm.service.servers.CredentialsProvider;

@Service
public class GitLabClientProvider {
  private static final String GRAPHQL_ENDPOINT = "api/graphql";
	private final CredentialsProvider credentialsProvider;
  private final GitLabClientPool gitLabClientPool;

  @PersistenceContext EntityManager em;

	public GitLabClientProvider(CredentialsProvider credentialsProvider) throws IllegalArgumentException {
		this.credentialsProvider = credentialsProvider;
    this.gitLabClientPool = new GitLabClientPool();
	}

  /**
   * Runs the entity lookup and the credentials fetch in a new transaction, independent of any
   * transaction the caller has open.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public GitLabClient getGitLabClient(Long bugTrackerId) {
    BugTracker bugTracker = em.find(BugTracker.class, bugTrackerId);
    String token = getToken(bugTracker);
    String endpoint = buildGraphQlEndpointUrl(bugTracker.getUrl());
    return gitLabClientPool.getClient(bugTrackerId, endpoint, token);
  }

  private String getToken(BugTracker bugTracker) {
    TokenAuthCredentials credentials = getCredentials(bugTracker);
    return credentials.getToken();
  }

  /**
   * There are two failure paths. Missing app-level credentials raise NoCredentialsException
   * carrying the bugtracker id as text. Credentials of any type other than TokenAuthCredentials or
   * a subclass raise IllegalArgumentException.
   */
  private TokenAuthCredentials getCredentials(BugTracker bugTracker) {
    Credentials credentials = this.credentialsProvider
      .getAppLevelCredentials(bugTracker)
      .orElseThrow(() -> new NoCredentialsException(bugTracker.getId().toString()));

    if (TokenAuthCredentials.class.isAssignableFrom(credentials.getClass())) {
      return (TokenAuthCredentials) credentials;
    }
    throw new IllegalArgumentException("Expected token auth credentials for server with ID " + bugTracker.getId());
  }
  /**
   * Adds a slash only when one is missing, so "host" and "host/" both yield "host/api/graphql"; a
   * base already ending in several slashes keeps them.
   */
  private String buildGraphQlEndpointUrl(String serverUrl) {
    String urlBase = serverUrl;

    if (!urlBase.endsWith("/")) {
      urlBase += "/";
    }
    return "%s%s".formatted(urlBase, GRAPHQL_ENDPOINT);
  }
}
