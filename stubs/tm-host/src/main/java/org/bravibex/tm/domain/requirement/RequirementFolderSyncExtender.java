/* Stand-in for the test-management host: the link between a requirement folder and a synchronisation. */
package org.bravibex.tm.domain.requirement;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * Marks a requirement folder as managed by a synchronisation, with its role and, for a sprint folder, the
 * remote id of the sprint.
 */
@Entity
@Table(name = "requirement_folder_sync_extender")
public class RequirementFolderSyncExtender {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private RequirementFolder requirementFolder;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private RequirementFolderSyncExtenderType type;

	private String remoteFolderId;

	@ManyToOne(fetch = FetchType.LAZY)
	private RemoteSynchronisation remoteSynchronisation;

	public RequirementFolderSyncExtender() {
	}

	public Long getId() {
		return id;
	}

	public RequirementFolder getRequirementFolder() {
		return requirementFolder;
	}

	public RemoteSynchronisation getRemoteSynchronisation() {
		return remoteSynchronisation;
	}

	public void setRequirementFolder(RequirementFolder requirementFolder) {
		this.requirementFolder = requirementFolder;
	}

	public void setType(RequirementFolderSyncExtenderType type) {
		this.type = type;
	}

	public void setRemoteFolderId(String remoteFolderId) {
		this.remoteFolderId = remoteFolderId;
	}

	public void setRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}
}
