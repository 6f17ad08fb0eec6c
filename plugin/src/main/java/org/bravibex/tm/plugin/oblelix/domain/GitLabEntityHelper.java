package org.bravibex.tm.plugin.oblelix.domain;

/**
 * Static helpers around GitLab entities.
 */
public final class GitLabEntityHelper {

	private GitLabEntityHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated");
	}

	/**
	 * Gives the key under which a synchronised requirement remembers its issue: the numeric part of
	 * the issue's global id, e.g. "301" for "gid://gitlab/Issue/301". The global id can be rebuilt
	 * from it by prefixing "gid://gitlab/Issue/".
	 */
	public static String getKey(GitLabIssue issue) {
		// Delegates to getId, so the key is whatever follows the last '/' of the global id.
		return issue.getId();
	}
}
