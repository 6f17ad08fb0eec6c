package org.bravibex.tm.plugin.oblelix.service.reporting;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.service.GitLabIssueCollector;

/**
 * Writes execution reports of test plan items as comments on the GitLab issues held by the
 * read-only collector.
 */
public interface GitLabReportingService {

	/**
	 * Performs reporting of the given testPlanItemIds into their corresponding GitLab note.
	 *
	 * @param testPlanItemIds IDs of the test plan items whose execution reports are reported as GitLab comments.
	 * @param gitLabIssueCollector the collector of GitLabIssues that will host the formatted reports.
	 */
	void performReporting(List<Long> testPlanItemIds, GitLabIssueCollector.ReadOnly gitLabIssueCollector);
}
