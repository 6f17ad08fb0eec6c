/* Stand-in for the test-management host: the link between a sprint and a remote item planned in it. */
package org.bravibex.tm.domain.campaign;

import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * Records that a remote item ({@code remoteReqId}) of a synchronisation is planned in a sprint, with the
 * requirement version it stands for and the item's last update date.
 */
@Entity
@Table(name = "sprint_requirement_sync_extender")
public class SprintRequirementSyncExtender {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Sprint sprint;

	@ManyToOne(fetch = FetchType.LAZY)
	private RemoteSynchronisation remoteSynchronisation;

	@ManyToOne(fetch = FetchType.LAZY)
	private RequirementVersion requirementVersion;

	private String remoteReqId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date remoteLastUpdated;

	protected SprintRequirementSyncExtender() {
	}

	public SprintRequirementSyncExtender(Sprint sprint, RemoteSynchronisation remoteSynchronisation,
			RequirementVersion requirementVersion, String remoteReqId, Date remoteLastUpdated) {
		this.sprint = sprint;
		this.remoteSynchronisation = remoteSynchronisation;
		this.requirementVersion = requirementVersion;
		this.remoteReqId = remoteReqId;
		this.remoteLastUpdated = remoteLastUpdated;
	}

	public Date getRemoteLastUpdated() {
		return remoteLastUpdated;
	}

	public void setRemoteLastUpdated(Date remoteLastUpdated) {
		this.remoteLastUpdated = remoteLastUpdated;
	}
}
