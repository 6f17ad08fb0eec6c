package org.bravibex.tm.plugin.oblelix.domain;

/**
 * TREE has no description of its own, unlike the other values.
 */
public enum SyncedRequirementHierarchy {
	/**
	 * Flattens all versions in a single level
	 *
	 */
	FLAT,

	/**
	 * Organizes Requirement versions by iteration
	 *
	 */
	ITERATION,

	/**
	 * Organizes Requirement versions by milestone
	 *
	 */
	MILESTONE,

	TREE
}
