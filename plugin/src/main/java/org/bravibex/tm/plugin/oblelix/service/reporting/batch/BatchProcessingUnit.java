package org.bravibex.tm.plugin.oblelix.service.reporting.batch;

/**
 * A unit that processes batches of exactly one fixed size, for a {@link BaseBatchProcessingOrchestrator}.
 */
public interface BatchProcessingUnit {

	/**
	 * @return the exact number of elements each batch handed to this unit must hold
	 */
	int getHandledBatchSize();
}
