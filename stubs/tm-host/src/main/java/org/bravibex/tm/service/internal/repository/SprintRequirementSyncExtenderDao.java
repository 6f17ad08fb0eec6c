/* Stand-in for the test-management host: data access to sprint requirement sync extenders. */
package org.bravibex.tm.service.internal.repository;

import org.bravibex.tm.domain.campaign.SprintRequirementSyncExtender;

/**
 * Reads the records of remote items planned in sprints.
 */
public interface SprintRequirementSyncExtenderDao {

	/**
	 * The record of the remote item in the sprint for the synchronisation, or null.
	 */
	SprintRequirementSyncExtender findBySprintIdRemoteSyncIdAndRemoteReqId(Long sprintId, Long remoteSynchronisationId, String remoteReqId);
}
