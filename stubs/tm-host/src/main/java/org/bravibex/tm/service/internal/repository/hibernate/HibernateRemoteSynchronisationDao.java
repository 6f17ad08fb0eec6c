/* Stand-in for the test-management host: data access to synchronisations through JPA. */
package org.bravibex.tm.service.internal.repository.hibernate;

import java.util.Collection;
import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;

@Repository
@Transactional
public class HibernateRemoteSynchronisationDao implements RemoteSynchronisationDao {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<RemoteSynchronisation> findAllById(Collection<Long> ids) {
		if (ids.isEmpty()) {
			return List.of();
		}
		return entityManager.createQuery("select s from RemoteSynchronisation s where s.id in :ids order by s.id", RemoteSynchronisation.class)
			.setParameter("ids", ids)
			.getResultList();
	}
}
