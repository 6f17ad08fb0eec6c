package org.bravibex.tm.plugin.oblelix.service.reporting;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.service.GitLabIssueCollector;

/**
 * Writes execution reports of test plan items as comments on the GitLab issues held by the
 * read-only collector.
 */
public interface GitLabReportingService {

	/**
	 * Performs reporting of the requirements synchronised by the given synchronisations into their corresponding GitLab note.
	 *
	 * @param synchronisationIds IDs of the synchronisations whose requirements' execution reports are reported as GitLab comments.
	 * @param gitLabIssueCollector the collector of GitLabIssues that will host the formatted reports.
	 */
	void performReporting(List<Long> synchronisationIds, GitLabIssueCollector.ReadOnly gitLabIssueCollector);
}
