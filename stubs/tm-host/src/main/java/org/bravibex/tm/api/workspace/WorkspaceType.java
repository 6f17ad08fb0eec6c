/* Stand-in for the test-management host: the workspaces of the host. */
package org.bravibex.tm.api.workspace;

/**
 * The host workspaces a plug-in can be shown or configured in.
 */
public enum WorkspaceType {
	REQUIREMENT_WORKSPACE,
	CAMPAIGN_WORKSPACE
}
