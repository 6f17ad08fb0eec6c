/* Stand-in for the test-management host: the sprint services over the JPA store. */
package org.bravibex.tm.service.internal.campaign;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.campaign.Sprint;
import org.bravibex.tm.domain.campaign.SprintGroup;
import org.bravibex.tm.service.campaign.CampaignLibraryNavigationService;
import org.bravibex.tm.service.campaign.CustomSprintModificationService;

/**
 * Adds sprints to sprint groups and renames them.
 */
@Service
@Transactional
public class SprintServiceImpl implements CampaignLibraryNavigationService, CustomSprintModificationService {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Sprint addSprintToSprintGroup(Long sprintGroupId, Sprint sprint) {
		SprintGroup group = entityManager.find(SprintGroup.class, sprintGroupId);
		if (group == null) {
			throw new IllegalArgumentException("No sprint group with id " + sprintGroupId);
		}
		sprint.setSprintGroup(group);
		entityManager.persist(sprint);
		return sprint;
	}

	@Override
	public void rename(Long sprintId, String newName) {
		Sprint sprint = entityManager.find(Sprint.class, sprintId);
		if (sprint == null) {
			throw new IllegalArgumentException("No sprint with id " + sprintId);
		}
		sprint.setName(newName);
	}
}
