package org.bravibex.tm.plugin.oblelix.domain;

/**
 * GitLab edition of a server: PREMIUM for an Enterprise Edition code base (epics, iterations,
 * weights, board scopes), COMMUNITY otherwise.
 */
public enum GitLabInstanceType {
	/**
	 * Only PREMIUM issues carry iteration, weight, epic and health status.
	 */
	PREMIUM,
	COMMUNITY
}
