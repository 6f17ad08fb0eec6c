/*
 * Mutable bean linking a requirement folder ID to a remote synchronisation ID, with its own ID.
 * The primitive longs default to 0 when never set, so 0 cannot be told apart from a missing value.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

public class RequirementFolderSyncExtenderDto {

	private long id;
	private long remoteSynchronisationId;
	private long requirementFolderId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRemoteSynchronisationId() {
		return remoteSynchronisationId;
	}

	public void setRemoteSynchronisationId(long remoteSynchronisationId) {
		this.remoteSynchronisationId = remoteSynchronisationId;
	}

	public long getRequirementFolderId() {
		return requirementFolderId;
	}

	public void setRequirementFolderId(long requirementFolderId) {
		this.requirementFolderId = requirementFolderId;
	}
}
