package org.bravibex.tm.plugin.oblelix.service.reporting.batch;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;

/**
 * An orchestrator provides helper methods to delegate work to registered {@link BatchProcessingUnit} in
 * order to process lists of data by batches.
 * It is the responsibility of concrete orchestrators to define their own {@link BatchProcessingUnit} to be registered.
 * Concrete implementations should wrap their low level {@link BatchProcessingUnit} inside meaningful high level methods.<br/>
 * <br/>
 * Batch processing units will be called in descending order of their size. Also note that 1-sized batch processing units are
 * mandatory when using this {@link BaseBatchProcessingOrchestrator}
 * @param <U> the type of batch processing unit this orchestrator will delegate work to.
 */
public abstract class BaseBatchProcessingOrchestrator<U extends BatchProcessingUnit> {
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseBatchProcessingOrchestrator.class);

	protected final List<U> processingUnits;

	protected BaseBatchProcessingOrchestrator(List<U> processingUnits) {
		// Sorting first lets processBatches take the first unit that fits, so the largest usable
		// batch size always wins.
		this.processingUnits = sortedByDescendingBatchSize(processingUnits);
		// A 1-sized unit guarantees processBatches can always make progress; without it, remaining
		// counts smaller than every unit size would loop forever.
		assertHasOneSizedBatchHandler();
	}

	/**
	 * This is a general helper method to define batch processing
	 * @param elements the elements to process.
	 * @param performer the method providing the batch processing callback.
	 * @param <E> the type of elements this orchestrator handles processing on.
	 */
	protected <E> void processBatches(List<E> elements, BatchProcessingPerformer<U, E> performer) {
		// Greedy split: with units of sizes 10, 5 and 1 and 23 elements, batches are 10, 10, 1, 1,
		// 1. An empty list processes nothing.
		int index = 0;

		while (index < elements.size()) {
			int remainingCount = elements.size() - index;

			for (U processingUnit : processingUnits) {
				int handledBatchSize = processingUnit.getHandledBatchSize();
				// Because units are sorted by descending size, the first match is the largest
				// batch that still fits in the remaining elements.
				if (handledBatchSize <= remainingCount) {
					delegateBatch(elements, performer, processingUnit, index, handledBatchSize);
					index += handledBatchSize;
					break;
				}
			}
		}
	}

	private static <U extends BatchProcessingUnit, E> void delegateBatch(List<E> elements, BatchProcessingPerformer<U, E> performer, U processingUnit, int index, int handledBatchSize) {
		// The batch is a subList view of the caller's list, so the list must not be structurally
		// modified while a batch is processed.
		List<E> batch = elements.subList(index, index + handledBatchSize);
		try {
			performer.delegateBatchProcessing(processingUnit, batch);
		} catch (GraphqlClientException ex) {
			// A failing batch is only logged; later batches still run, and the index has already
			// been advanced past this batch by the caller.
			LOGGER.error("Error while processing batch", ex);
		}
	}

	private List<U> sortedByDescendingBatchSize(List<U> processingUnits) {
		return processingUnits.stream().sorted(Comparator.comparingInt(BatchProcessingUnit::getHandledBatchSize).reversed()).collect(Collectors.toList());
	}

	private void assertHasOneSizedBatchHandler() {
		for (U unit : processingUnits) {
			if(unit.getHandledBatchSize() == 1) {
				return;
			}
		}

		// Thrown from the constructor, so an orchestrator without a 1-sized unit can never be
		// built.
		throw new IllegalStateException("A batch processing orchestrator must define a 1-sized batch processing unit.");
	}

	/**
	 * This functional interface defines a method that should delegate only one batch processing to the provided {@link U} processorUnit
	 * @param <U> the type of {@link BatchProcessingUnit} to delegate to
	 * @param <E> the type of elements that are processed
	 */
	@FunctionalInterface
	public interface BatchProcessingPerformer<U extends BatchProcessingUnit, E> {
		/**
		 * Implementers should delegate the processing of the provided batch to the given processorUnit
		 * @param processorUnit the processing unit handling batch processing
		 * @param batch the batch to process
		 */
		void delegateBatchProcessing(U processorUnit, List<E> batch);
	}
}
