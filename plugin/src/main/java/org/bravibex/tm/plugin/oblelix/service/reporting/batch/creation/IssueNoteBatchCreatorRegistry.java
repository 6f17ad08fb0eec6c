package org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation;

import java.util.List;

/**
 * The note batch creators the creation orchestrator can delegate to, including the mandatory
 * 1-sized one.
 */
public final class IssueNoteBatchCreatorRegistry {

	/**
	 * Every batch size in use needs a creator here. The 1-sized one lets any number of notes be
	 * sent one per request.
	 */
	public static final List<IssueNoteBatchCreator> BATCH_CREATORS = List.of(
		new IssueNoteBatchCreator1(),
		new IssueNoteBatchCreator5(),
		new IssueNoteBatchCreator6(),
		new IssueNoteBatchCreator7(),
		new IssueNoteBatchCreator8()
	);

	private IssueNoteBatchCreatorRegistry() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}
}
