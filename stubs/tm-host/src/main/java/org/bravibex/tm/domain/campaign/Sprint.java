/* Stand-in for the test-management host: a sprint of a sprint group, possibly synchronised from a remote sprint. */
package org.bravibex.tm.domain.campaign;

import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * A sprint in a sprint group, with its dates and status; a synchronised sprint also keeps the remote
 * sprint's id, name and state and its synchronisation.
 */
@Entity
@Table(name = "sprint")
public class Sprint {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private SprintGroup sprintGroup;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private SprintStatus status;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	@ManyToOne(fetch = FetchType.LAZY)
	private RemoteSynchronisation remoteSynchronisation;

	private Long remoteSprintId;

	private String remoteName;

	private String remoteState;

	public Sprint() {
	}

	public Long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSprintGroup(SprintGroup sprintGroup) {
		this.sprintGroup = sprintGroup;
	}

	public void setStatus(SprintStatus status) {
		this.status = status;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}

	public void setRemoteSprintId(Long remoteSprintId) {
		this.remoteSprintId = remoteSprintId;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public void setRemoteState(String remoteState) {
		this.remoteState = remoteState;
	}
}
