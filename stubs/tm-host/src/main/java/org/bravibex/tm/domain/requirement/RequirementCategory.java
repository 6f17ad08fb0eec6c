/* Stand-in for the test-management host: the categories of a requirement version. */
package org.bravibex.tm.domain.requirement;

/**
 * Category of a requirement version.
 */
public enum RequirementCategory {
	UNDEFINED,
	FUNCTIONAL,
	NON_FUNCTIONAL,
	USER_STORY,
	BUSINESS,
	TECHNICAL,
	SECURITY,
	PERFORMANCE
}
