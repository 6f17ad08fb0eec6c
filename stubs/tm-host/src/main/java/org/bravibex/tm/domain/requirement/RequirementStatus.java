/* Stand-in for the test-management host: the life-cycle states of a requirement version. */
package org.bravibex.tm.domain.requirement;

/**
 * Life-cycle state of a requirement version.
 */
public enum RequirementStatus {
	WORK_IN_PROGRESS,
	UNDER_REVIEW,
	APPROVED,
	OBSOLETE
}
