/* Stand-in for the test-management host: data access to requirement sync extenders. */
package org.bravibex.tm.service.internal.repository;

import java.util.Collection;
import java.util.Map;

import org.bravibex.tm.domain.requirement.RequirementSyncExtender;

/**
 * Reads requirement sync extenders, including those persisted earlier in the current transaction.
 */
public interface RequirementSyncExtenderDao {

	/**
	 * The extenders of the synchronisation whose remote key is one of the given keys, by remote key.
	 */
	Map<String, RequirementSyncExtender> findByRemoteKeysAndSyncId(Collection<String> remoteKeys, Long remoteSynchronisationId);

	/**
	 * The extender of the synchronisation with the given remote key, or null.
	 */
	RequirementSyncExtender retrieveByRemoteKeyAndSyncId(String remoteKey, Long remoteSynchronisationId);
}
