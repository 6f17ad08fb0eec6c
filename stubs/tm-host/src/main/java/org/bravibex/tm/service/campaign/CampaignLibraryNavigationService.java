/* Stand-in for the test-management host: the service that adds nodes to campaign libraries. */
package org.bravibex.tm.service.campaign;

import org.bravibex.tm.domain.campaign.Sprint;

/**
 * Adds nodes to the campaign libraries.
 */
public interface CampaignLibraryNavigationService {

	/**
	 * Stores a new sprint in the sprint group.
	 *
	 * @return the stored sprint
	 * @throws IllegalArgumentException when there is no such sprint group
	 */
	Sprint addSprintToSprintGroup(Long sprintGroupId, Sprint sprint);
}
