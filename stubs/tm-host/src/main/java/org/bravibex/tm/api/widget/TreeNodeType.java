/* Stand-in for the test-management host: the kinds of node of the workspace trees. */
package org.bravibex.tm.api.widget;

/**
 * Kinds of node selectable in the campaign workspace tree.
 */
public enum TreeNodeType {
	CAMPAIGN,
	ITERATION
}
