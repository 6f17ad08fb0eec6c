package org.bravibex.tm.plugin.oblelix.service.webhook;

/**
 * Receives the GitLab issue webhook events and has them processed in the background.
 */
public interface IssueWebhookService {

	/**
	 * Queues the given event; queued events are processed in batches on a background thread.
	 *
	 * @param event the event received from GitLab
	 */
	void appendToQueue(IssueWebhookEventInfo event);
}
