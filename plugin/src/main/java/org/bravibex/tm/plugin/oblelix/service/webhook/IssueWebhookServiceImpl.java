/*
 * Buffers issue webhook events in a deduplicating concurrent queue and drains them in batches on a
 * scheduled task. appendToQueue adds an event and requests a round. scheduleBackgroundProcess lets
 * only one round be pending at a time through isProcessScheduled, delaying it 5 seconds, or 60
 * seconds after a transient failure. Each round runs inside the synchronised-section wrapper, pops
 * the whole queue and hands the batch to the async worker with two callbacks. One callback
 * requeues a failed event with a higher attempt count; the other clears the scheduled flag and
 * schedules the next round if events remain.
 */
package org.bravibex.tm.plugin.oblelix.service.webhook;

import jakarta.inject.Named;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.plugin.oblelix.concurrency.SynchronisedSectionWrapper;

@Service
public class IssueWebhookServiceImpl implements IssueWebhookService {

	private static final Logger LOGGER = LoggerFactory.getLogger(IssueWebhookServiceImpl.class);

	private static final Duration BUFFER_DELAY = Duration.ofSeconds(5);
	// Delay applied before the next round when a processing failed transiently,
	// instead of the normal buffer delay.
	private static final Duration TRANSIENT_FAILURE_RETRY_DELAY = Duration.ofSeconds(60);
	// A transiently failing event is retried at most this many times.
	private static final int MAX_ATTEMPT_COUNT = 5;

	/**
	 * Deduplication in both append and requeue relies on IssueWebhookEventInfo.equals.
	 */
	private final ConcurrentLinkedQueue<IssueWebhookEventInfo> eventQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Set true when a round is scheduled and cleared only in the termination callback, so at most
	 * one round is pending or running.
	 */
	private final AtomicBoolean isProcessScheduled = new AtomicBoolean(false);
	/**
	 * Carries the transient-failure state into the next scheduling, so a round scheduled by a
	 * concurrent appendToQueue right after termination also waits the long delay.
	 */
	private final AtomicBoolean pendingTransientBackoff = new AtomicBoolean(false);
	private final IssueWebhookAsyncWorker asyncWorker;
	private final TaskScheduler taskScheduler;
	private final SynchronisedSectionWrapper synchronisedSectionWrapper;

	public IssueWebhookServiceImpl(
			IssueWebhookAsyncWorker asyncWorker,
			@Named("bravibex.tm.service.ThreadPoolTaskScheduler") TaskScheduler taskScheduler,
			SynchronisedSectionWrapper synchronisedSectionWrapper) {

		this.asyncWorker = asyncWorker;
		this.taskScheduler = taskScheduler;
		this.synchronisedSectionWrapper = synchronisedSectionWrapper;
	}

	@Override
	public void appendToQueue(IssueWebhookEventInfo event) {
		// An equal event already queued is not added again, yet scheduling is still requested
		// below.
		if (!eventQueue.contains(event)) {
			eventQueue.add(event);
			LOGGER.trace("New webhook event queued.");
		}
		scheduleBackgroundProcess(false);
	}

	/**
	 * Schedules the processing of the queue in a new thread.
	 */
	private void scheduleBackgroundProcess(boolean transientFailure) {
		if (eventQueue.isEmpty()) {
			return;
		}
		// Only the caller that flips the flag from false to true schedules; every other caller
		// returns because a round is already pending.
		if (!isProcessScheduled.compareAndSet(false, true)){
			return;
		}
		// getAndSet clears the carried flag for whichever caller consumes it: a call with
		// transientFailure false but the flag set still gets 60 seconds.
		boolean useTransientDelay = pendingTransientBackoff.getAndSet(false) || transientFailure;
		Duration delay = useTransientDelay ? TRANSIENT_FAILURE_RETRY_DELAY : BUFFER_DELAY;
		taskScheduler.schedule(
                synchronisedSectionWrapper.wrapAsSynchronisedSection(this::startBackgroundProcess),
                Instant.now().plus(delay));
	}

	public void startBackgroundProcess() {
		if (hasQueuedEvents()) {
			LOGGER.trace("Starting background processing of queued events.");
			// Draining up front means events appended while the worker runs wait for the next
			// round.
			List<IssueWebhookEventInfo> queueCopy = popQueueItems();

			asyncWorker.processQueue(
					queueCopy,
					this::handleBackgroundProcessTermination,
					this::requeueOnTransientFailure);
		}
	}

	private void requeueOnTransientFailure(IssueWebhookEventInfo failed) {
		// With MAX_ATTEMPT_COUNT at 5, an event whose count is already 5 is dropped, while one at
		// 4 is requeued as 5.
		if (failed.attemptCount >= MAX_ATTEMPT_COUNT) {
			// Give up: the next full sync will reconcile this issue.
			LOGGER.error("Webhook event for issue %s abandoned after %d retries. The change will be reconciled by the next full sync.".formatted(failed.issueUrl, MAX_ATTEMPT_COUNT));
			return;
		}
		IssueWebhookEventInfo retry = failed.withIncrementedAttempt();
		// An equal event with a lower attempt count is replaced by the retry
		// rather than duplicated.
		eventQueue.removeIf(queued -> queued.equals(retry) && queued.attemptCount < retry.attemptCount);
		// Still skipped when an equal event with an equal or higher count is already queued.
		if (!eventQueue.contains(retry)) {
			eventQueue.add(retry);
			LOGGER.info("Webhook event for issue %s requeued (retry %d of %d).".formatted(retry.issueUrl, retry.attemptCount, MAX_ATTEMPT_COUNT));
		}
	}

	public boolean hasQueuedEvents() {
		return !eventQueue.isEmpty();
	}

	/*
	 * Retrieves and removes all the items currently in the queue.
	 */
	private List<IssueWebhookEventInfo> popQueueItems() {
		List<IssueWebhookEventInfo> items = new ArrayList<>();
		IssueWebhookEventInfo event;
		while ((event = eventQueue.poll()) != null){
			items.add(event);
		}
		return items;
	}

	private void handleBackgroundProcessTermination(boolean transientFailure) {
		// The backoff flag is set only when something is left to retry.
		if (transientFailure && !eventQueue.isEmpty()) {
			// Wait the longer delay before the next round.
			pendingTransientBackoff.set(true);
		}
		isProcessScheduled.set(false);
		// Runs after the flag is cleared; with an empty queue it returns early and no round stays
		// pending.
		scheduleBackgroundProcess(transientFailure);
	}
}
