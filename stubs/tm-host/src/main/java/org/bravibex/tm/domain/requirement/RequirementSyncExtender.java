/* Stand-in for the test-management host: the link between a requirement and the remote item it is synchronised from. */
package org.bravibex.tm.domain.requirement;

import java.net.URL;
import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * Links a requirement to a remote item: the server, the synchronisation, the remote project and key
 * ({@code remoteReqId}), its URL, its last update date, whether it is in the current perimeter, and the id
 * of the remote comment that reports its testing status.
 */
@Entity
@Table(name = "requirement_sync_extender")
public class RequirementSyncExtender {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@OneToOne(fetch = FetchType.LAZY)
	private Requirement requirement;

	@ManyToOne(fetch = FetchType.LAZY)
	private BugTracker server;

	@ManyToOne(fetch = FetchType.LAZY)
	private RemoteSynchronisation remoteSynchronisation;

	private String remoteProjectId;

	private String remoteReqId;

	private String remoteUrl;

	@Temporal(TemporalType.TIMESTAMP)
	private Date remoteLastUpdated;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private RemoteRequirementPerimeterStatus remoteRequirementPerimeterStatus;

	private String remoteTestingStatusCommentId;

	public RequirementSyncExtender() {
	}

	public Requirement getRequirement() {
		return requirement;
	}

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	public void setServer(BugTracker server) {
		this.server = server;
	}

	public void setRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}

	public void setRemoteProjectId(String remoteProjectId) {
		this.remoteProjectId = remoteProjectId;
	}

	public String getRemoteReqId() {
		return remoteReqId;
	}

	public void setRemoteReqId(String remoteReqId) {
		this.remoteReqId = remoteReqId;
	}

	public void setRemoteUrl(URL remoteUrl) {
		this.remoteUrl = remoteUrl == null ? null : remoteUrl.toString();
	}

	public Date getRemoteLastUpdated() {
		return remoteLastUpdated;
	}

	public void setRemoteLastUpdated(Date remoteLastUpdated) {
		this.remoteLastUpdated = remoteLastUpdated;
	}

	public void setRemoteRequirementPerimeterStatus(RemoteRequirementPerimeterStatus remoteRequirementPerimeterStatus) {
		this.remoteRequirementPerimeterStatus = remoteRequirementPerimeterStatus;
	}
}
