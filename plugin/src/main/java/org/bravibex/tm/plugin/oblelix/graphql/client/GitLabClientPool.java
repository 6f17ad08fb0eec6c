/*
 * Hands out the cached GitLabClient for a bugtracker id, and replaces it with a fresh one whenever
 * the requested URL or token differ from those of the cached client. The replaced instance is only
 * flagged obsolete before its map entry is overwritten.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.HashMap;
import java.util.Map;

import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;

/**
 * Caches one GitLabClient per bugtracker id. The map is a plain HashMap, so getClient is synchronized.
 */
public class GitLabClientPool {

  private static final Logger LOGGER = LoggerFactory.getLogger(GitLabClientPool.class);
  
	private final Map<Long, GitLabClient> clients = new HashMap<>();

	public synchronized GitLabClient getClient(Long bugtrackerId, String url, String token) {
    if(clients.containsKey(bugtrackerId) ) {
      return getExistingClientOrMarkObsolete(bugtrackerId, url, token);
    } else {
      return createClient(bugtrackerId, url, token);
    }
	}

  private GitLabClient createClient(Long bugtrackerId, String url, String token) {
    GitLabClient newClient = new GitLabClient(url, token);
    // put overwrites any existing entry for the id, which is how a replaced client drops out of
    // the pool.
    clients.put(bugtrackerId, newClient);
    return newClient;
  }

  private GitLabClient getExistingClientOrMarkObsolete(Long bugtrackerId, String url, String token) {
    GitLabClient existingClient = clients.get(bugtrackerId);
    // Both URL and token must match by equals, so a token change alone produces a new client, and
    // the old one is marked obsolete so its holders can notice.
    if(existingClient.getUrl().equals(url) && existingClient.getToken().equals(token)) {
      return existingClient;
    } else {
      existingClient.setObsolete(true);
      LOGGER.info("GitLab client for bugtracker {} is obsolete, creating a new one.", bugtrackerId);
      return createClient(bugtrackerId, url, token);
    }
  }

}
