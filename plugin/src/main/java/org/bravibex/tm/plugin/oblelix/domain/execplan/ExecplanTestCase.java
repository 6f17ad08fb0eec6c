package org.bravibex.tm.plugin.oblelix.domain.execplan;

import java.util.List;

/**
 * A test case proposed by the execution-plan wizard: it covers a requirement synchronised from
 * at least one of the searched GitLab issues, whose ids are listed.
 */
public class ExecplanTestCase {

	private final Long id;

	private final String name;

	private final List<String> issueIds;

	/**
	 * The list is stored as given, not copied, so later changes by the caller show through
	 * getIssueIds.
	 */
	public ExecplanTestCase(Long id, String name, List<String> issueIds) {
		this.id = id;
		this.name = name;
		this.issueIds = issueIds;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getIssueIds() {
		return issueIds;
	}
}
