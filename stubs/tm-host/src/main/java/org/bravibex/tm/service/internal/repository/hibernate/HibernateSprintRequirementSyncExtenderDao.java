/* Stand-in for the test-management host: data access to sprint requirement sync extenders through JPA. */
package org.bravibex.tm.service.internal.repository.hibernate;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.campaign.SprintRequirementSyncExtender;
import org.bravibex.tm.service.internal.repository.SprintRequirementSyncExtenderDao;

@Repository
@Transactional
public class HibernateSprintRequirementSyncExtenderDao implements SprintRequirementSyncExtenderDao {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public SprintRequirementSyncExtender findBySprintIdRemoteSyncIdAndRemoteReqId(Long sprintId, Long remoteSynchronisationId, String remoteReqId) {
		return entityManager.createQuery("select e from SprintRequirementSyncExtender e where e.sprint.id = :sprintId "
			+ "and e.remoteSynchronisation.id = :syncId and e.remoteReqId = :key order by e.id", SprintRequirementSyncExtender.class)
			.setParameter("sprintId", sprintId)
			.setParameter("syncId", remoteSynchronisationId)
			.setParameter("key", remoteReqId)
			.getResultStream().findFirst().orElse(null);
	}
}
