/*
 * GitLab issue types, offered as two lists: the community subset (`ISSUE` and `INCIDENT`) and a
 * premium list of every constant.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import java.util.Arrays;
import java.util.List;

public enum GitLabIssueType {
	ISSUE("ISSUE"),
	INCIDENT("INCIDENT"),
	TEST_CASE("TEST_CASE"),
	REQUIREMENT("REQUIREMENT");

	private final String rawValue;

	GitLabIssueType(String rawValue) {
		this.rawValue = rawValue;
	}

	public static List<GitLabIssueType> getCommunityIssueType() {
		return Arrays.asList(ISSUE, INCIDENT);
	}

	public static List<GitLabIssueType> getPremiumIssueType() {
		// `values()` follows declaration order, so a new constant joins this list automatically
		// but not the community one.
		return Arrays.asList(values());
	}

}
