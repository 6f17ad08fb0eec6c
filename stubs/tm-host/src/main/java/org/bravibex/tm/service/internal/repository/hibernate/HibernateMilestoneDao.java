/* Stand-in for the test-management host: data access to milestones through JPA. */
package org.bravibex.tm.service.internal.repository.hibernate;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.service.internal.repository.MilestoneDao;

@Repository
@Transactional
public class HibernateMilestoneDao implements MilestoneDao {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Map<Long, List<String>> findRequirementMilestoneLabelsByReqIds(Collection<Long> requirementIds) {
		Map<Long, List<String>> labels = new HashMap<>();
		for (Long id : requirementIds) {
			Requirement requirement = entityManager.find(Requirement.class, id);
			RequirementVersion current = requirement == null ? null : requirement.getCurrentVersion();
			if (current != null && !current.getMilestones().isEmpty()) {
				labels.put(id, List.copyOf(current.getMilestones()));
			}
		}
		return labels;
	}
}
