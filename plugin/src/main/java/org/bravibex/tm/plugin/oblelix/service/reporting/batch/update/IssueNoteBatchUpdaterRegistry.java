package org.bravibex.tm.plugin.oblelix.service.reporting.batch.update;

import java.util.List;

/**
 * The note batch updaters the update orchestrator can delegate to, including the mandatory 1-sized
 * one.
 */
public final class IssueNoteBatchUpdaterRegistry {

	/**
	 * With only the 1-sized updater listed, every note update is sent as its own request.
	 */
	public static final List<AbstractIssueNoteBatchUpdater> BATCH_UPDATERS = List.of(
		new IssueNoteBatchUpdater1()
	);

	private IssueNoteBatchUpdaterRegistry() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
