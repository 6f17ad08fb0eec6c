/* Stand-in for the test-management host: how critical a requirement is. */
package org.bravibex.tm.domain.requirement;

/**
 * Criticality of a requirement version.
 */
public enum RequirementCriticality {
	UNDEFINED,
	MINOR,
	MAJOR,
	CRITICAL
}
