/*
 * Immutable description of one issue webhook event, identifying the issue, its project path and
 * URL, plus a retry counter. Retries produce copies with the counter raised. equals and hashCode
 * ignore attemptCount, so a retried copy equals the original.
 */
package org.bravibex.tm.plugin.oblelix.service.webhook;

public class IssueWebhookEventInfo {
    public final int issueId;
    public final int projectId;
    public final String projectPathWithNamespace;
    public final String issueUrl;
    /**
     * Starts at 0 through the public constructor and is raised only by withIncrementedAttempt.
     */
    public final int attemptCount;

    /**
     * Argument order is projectId then issueId. Both are int, so swapping them still compiles.
     */
    public IssueWebhookEventInfo(int projectId, int issueId, String projectPathWithNamespace, String issueUrl) {
        this(projectId, issueId, projectPathWithNamespace, issueUrl, 0);
    }

    private IssueWebhookEventInfo(int projectId, int issueId, String projectPathWithNamespace, String issueUrl, int attemptCount) {
        this.projectId = projectId;
        this.issueId = issueId;
        this.projectPathWithNamespace = projectPathWithNamespace;
        this.issueUrl = issueUrl;
        this.attemptCount = attemptCount;
    }

    /** Returns a new instance with {@code attemptCount} incremented by one. */
    public IssueWebhookEventInfo withIncrementedAttempt() {
        return new IssueWebhookEventInfo(projectId, issueId, projectPathWithNamespace, issueUrl, attemptCount + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IssueWebhookEventInfo that = (IssueWebhookEventInfo) o;
        if (issueId != that.issueId) return false;
        if (projectId != that.projectId) return false;
        // Both string fields must be non-null, because equals and hashCode call methods on them.
        if (!this.projectPathWithNamespace.equals(that.projectPathWithNamespace)) return false;
        return issueUrl.equals(that.issueUrl);
    }

    @Override
    public int hashCode() {
        int result = issueId;
        result = 31 * result + projectId;
        result = 31 * result + issueUrl.hashCode();
        result = 31 * result + projectPathWithNamespace.hashCode();
        return result;
    }

}
