/* Stand-in for the test-management host: a synchronisation of a remote perimeter into a project. */
package org.bravibex.tm.domain.synchronisation;

import java.util.Date;

import jakarta.persistence.Column;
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

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.Project;

/**
 * A synchronisation owned by a plug-in ({@code kind} is the plug-in id): it copies what a remote server
 * selects ({@code selectType}, {@code selectValue}) into a project. {@code options} holds the plug-in's own
 * configuration as text.
 */
@Entity
@Table(name = "remote_synchronisation")
public class RemoteSynchronisation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private String kind;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	@ManyToOne(fetch = FetchType.LAZY)
	private BugTracker server;

	@Column(length = 1_000_000)
	private String options;

	private String selectType;

	private String selectValue;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastSyncDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastSuccessfulSyncDate;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private SynchronisationStatus lastSynchronisationStatus = SynchronisationStatus.NEVER_EXECUTED;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private SynchronisationStatus synchronisationStatus = SynchronisationStatus.NEVER_EXECUTED;

	private boolean synchronisationEnable = true;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public BugTracker getServer() {
		return server;
	}

	public void setServer(BugTracker server) {
		this.server = server;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	public String getSelectValue() {
		return selectValue;
	}

	public void setSelectValue(String selectValue) {
		this.selectValue = selectValue;
	}

	public Date getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Date lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public Date getLastSuccessfulSyncDate() {
		return lastSuccessfulSyncDate;
	}

	public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
		this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
	}

	public SynchronisationStatus getLastSynchronisationStatus() {
		return lastSynchronisationStatus;
	}

	public void setLastSynchronisationStatus(SynchronisationStatus lastSynchronisationStatus) {
		this.lastSynchronisationStatus = lastSynchronisationStatus;
	}

	public SynchronisationStatus getSynchronisationStatus() {
		return synchronisationStatus;
	}

	public void setSynchronisationStatus(SynchronisationStatus synchronisationStatus) {
		this.synchronisationStatus = synchronisationStatus;
	}

	public boolean isSynchronisationEnable() {
		return synchronisationEnable;
	}

	public void setSynchronisationEnable(boolean synchronisationEnable) {
		this.synchronisationEnable = synchronisationEnable;
	}
}
