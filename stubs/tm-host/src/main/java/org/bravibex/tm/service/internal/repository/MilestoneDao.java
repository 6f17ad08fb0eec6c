/* Stand-in for the test-management host: data access to milestones. */
package org.bravibex.tm.service.internal.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads milestones.
 */
public interface MilestoneDao {

	/**
	 * The milestone labels of the current version of each requirement, by requirement id; requirements
	 * without milestones are left out.
	 */
	Map<Long, List<String>> findRequirementMilestoneLabelsByReqIds(Collection<Long> requirementIds);
}
