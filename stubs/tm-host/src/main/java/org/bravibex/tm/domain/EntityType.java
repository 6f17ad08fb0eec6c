/* Stand-in for the test-management host: the kinds of entity a reference points at. */
package org.bravibex.tm.domain;

/**
 * Kinds of entity an {@link EntityReference} can point at.
 */
public enum EntityType {
	CAMPAIGN,
	ITERATION
}
