/* Stand-in for the test-management host: the roles of a synchronised requirement folder. */
package org.bravibex.tm.domain.requirement;

/**
 * Role of a synchronised folder: the root folder of a synchronisation, or a folder for one remote sprint.
 */
public enum RequirementFolderSyncExtenderType {
	TARGET,
	SPRINT
}
