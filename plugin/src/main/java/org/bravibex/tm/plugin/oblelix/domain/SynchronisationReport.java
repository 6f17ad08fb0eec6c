/*
 * Collects the outcome of a synchronisation: a status plus counts of synchronized and unprocessed
 * requirements and sprint tickets.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;

public class SynchronisationReport {
	/**
	 * Starts as FAILURE, so a report whose status is never set reads as failed.
	 */
	private SynchronisationStatus status = SynchronisationStatus.FAILURE;

	/**
	 * Requirement counts are replaced outright through their setters.
	 */
	private int synchronizedRequirementsCount;

	private int unprocessedRequirementsCount;
	/**
	 * Sprint ticket counts start at zero and only accumulate through the add methods, so several
	 * batches can be added in turn; there is no setter to reset them.
	 */
	private int synchronizedSprintTicketsCount;
	private int unprocessedSprintTicketsCount;

	public SynchronisationStatus getStatus() {
		return status;
	}

	public void setStatus(SynchronisationStatus status) {
		this.status = status;
	}

	public int getSynchronizedRequirementsCount() {
		return synchronizedRequirementsCount;
	}

	public void setSynchronizedRequirementsCount(int synchronizedRequirementsCount) {
		this.synchronizedRequirementsCount = synchronizedRequirementsCount;
	}

	public int getUnprocessedRequirementsCount() {
		return unprocessedRequirementsCount;
	}

	public void setUnprocessedRequirementsCount(int unprocessedRequirementsCount) {
		this.unprocessedRequirementsCount = unprocessedRequirementsCount;
	}

	public int getSynchronizedSprintTicketsCount() {
		return synchronizedSprintTicketsCount;
	}

	public void addToSynchronizedSprintTicketsCount(int value) {
		this.synchronizedSprintTicketsCount += value;
	}

	public int getUnprocessedSprintTicketsCount() {
		return unprocessedSprintTicketsCount;
	}

	public void addToUnprocessedSprintTicketsCount(int value) {
		this.unprocessedSprintTicketsCount += value;
	}
}
