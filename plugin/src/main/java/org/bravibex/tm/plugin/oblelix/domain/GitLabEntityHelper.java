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
	 *
	 * @throws IllegalArgumentException when the issue has no global id
	 */
	public static String getKey(GitLabIssue issue) {
		String globalId = issue.getGlobalId();
		if (globalId == null) {
			throw new IllegalArgumentException("GitLab issue without a global id: " + issue.getId());
		}
		return globalId.substring(globalId.lastIndexOf('/') + 1);
	}
}
