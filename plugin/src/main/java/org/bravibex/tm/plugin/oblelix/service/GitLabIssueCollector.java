package org.bravibex.tm.plugin.oblelix.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;

/**
 * Collects the GitLab issues fetched during a synchronisation run, keyed by their global id
 * ("gid://gitlab/Issue/&lt;n&gt;"), so that the reporting can reuse them (with their notes)
 * without fetching them again. The reporting only gets the {@link ReadOnly} view.
 */
public class GitLabIssueCollector {

	/**
	 * Insertion order is kept, and replacing an issue under an existing global id keeps that id's
	 * first position. Every read and write of this map locks on the collector instance.
	 */
	private final Map<String, GitLabIssue> issuesByGlobalId = new LinkedHashMap<>();

	/**
	 * One view is created per collector and handed out on every call, so all readers share it.
	 */
	private final ReadOnly readOnly = new ReadOnly();

	/**
	 * Adds the given issues. An issue already collected under the same global id is replaced.
	 *
	 * @param issues the fetched issues
	 */
	public synchronized void addIssues(Collection<GitLabIssue> issues) {
		for (GitLabIssue issue : issues) {
			issuesByGlobalId.put(issue.getGlobalId(), issue);
		}
	}

	/**
	 * @return the read-only view over this collector, which reflects later additions
	 */
	public ReadOnly asReadOnly() {
		return readOnly;
	}

	/**
	 * Read-only view over the collected issues.
	 */
	public final class ReadOnly {

		private ReadOnly() {
		}

		/**
		 * @return the number of collected issues
		 */
		public int size() {
			// The view locks the same monitor as addIssues, and addIssues holds it for a whole
			// batch, so a reader sees either none or all of a batch.
			synchronized (GitLabIssueCollector.this) {
				return issuesByGlobalId.size();
			}
		}

		/**
		 * @param issueGlobalId the GitLab global id of the issue, e.g. "gid://gitlab/Issue/42"
		 * @return the collected issue, or empty if it was not collected
		 */
		public Optional<GitLabIssue> getIssue(String issueGlobalId) {
			synchronized (GitLabIssueCollector.this) {
				return Optional.ofNullable(issuesByGlobalId.get(issueGlobalId));
			}
		}
	}
}
