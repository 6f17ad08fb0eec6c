/* Stand-in for the test-management host: data access to requirement sync extenders through JPA. */
package org.bravibex.tm.service.internal.repository.hibernate;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;

/**
 * JPQL queries run after an automatic flush, so extenders persisted earlier in the same transaction are
 * found, as managed entities.
 */
@Repository
@Transactional
public class HibernateRequirementSyncExtenderDao implements RequirementSyncExtenderDao {

	private static final String BY_KEYS_AND_SYNC = "select e from RequirementSyncExtender e "
		+ "where e.remoteReqId in :keys and e.remoteSynchronisation.id = :syncId order by e.id";

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Map<String, RequirementSyncExtender> findByRemoteKeysAndSyncId(Collection<String> remoteKeys, Long remoteSynchronisationId) {
		Map<String, RequirementSyncExtender> byKey = new HashMap<>();
		if (remoteKeys.isEmpty()) {
			return byKey;
		}
		for (RequirementSyncExtender extender : find(remoteKeys, remoteSynchronisationId)) {
			byKey.putIfAbsent(extender.getRemoteReqId(), extender);
		}
		return byKey;
	}

	@Override
	public RequirementSyncExtender retrieveByRemoteKeyAndSyncId(String remoteKey, Long remoteSynchronisationId) {
		List<RequirementSyncExtender> found = find(List.of(remoteKey), remoteSynchronisationId);
		return found.isEmpty() ? null : found.getFirst();
	}

	private List<RequirementSyncExtender> find(Collection<String> remoteKeys, Long remoteSynchronisationId) {
		return entityManager.createQuery(BY_KEYS_AND_SYNC, RequirementSyncExtender.class)
			.setParameter("keys", remoteKeys)
			.setParameter("syncId", remoteSynchronisationId)
			.getResultList();
	}
}
