package org.bravibex.tm.plugin.oblelix.controller.execPlan;

import org.bravibex.tm.domain.bugtracker.BugTracker;

/**
 * A GitLab server (a bug tracker of the host) that the wizard can search issues on.
 */
public class GitLabServer {

	private final Long id;

	private final String name;

	private final String url;

	/**
	 * Copies id, name and URL once. Later changes to the bug tracker are not seen here.
	 */
	public GitLabServer(BugTracker bugTracker) {
		this.id = bugTracker.getId();
		this.name = bugTracker.getName();
		this.url = bugTracker.getUrl();
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
