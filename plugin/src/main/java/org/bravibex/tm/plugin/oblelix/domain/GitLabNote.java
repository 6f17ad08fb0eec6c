package org.bravibex.tm.plugin.oblelix.domain;

/**
 * A note (comment) of a GitLab issue. Only the global id is always set; url, body, permissions and
 * discussion id are null when the query that read the note did not select them.
 */
public record GitLabNote(String globalId, String url, String body, UserPermissions userPermissions, String discussionId) {

	/**
	 * What the current user may do with the note: adminNote is true when it may edit it.
	 */
	public record UserPermissions(boolean adminNote) {
	}
}
