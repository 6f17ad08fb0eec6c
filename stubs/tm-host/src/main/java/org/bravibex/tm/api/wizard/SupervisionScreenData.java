/* Stand-in for the test-management host: the optional columns of the synchronisation supervision screen. */
package org.bravibex.tm.api.wizard;

/**
 * Flags telling the supervision screen which optional columns to show.
 */
public class SupervisionScreenData {

	private boolean hasPerimeterColumn;
	private boolean hasSyncNameColumn;
	private boolean hasSynchronizedRequirementsRatioColumn;
	private boolean hasSynchronizedSprintTicketsRatioColumn;

	/**
	 * Data with every optional column switched off.
	 */
	public static SupervisionScreenData withNoAdditionalColumn() {
		return new SupervisionScreenData();
	}

	public boolean isHasPerimeterColumn() {
		return hasPerimeterColumn;
	}

	public void setHasPerimeterColumn(boolean hasPerimeterColumn) {
		this.hasPerimeterColumn = hasPerimeterColumn;
	}

	public boolean isHasSyncNameColumn() {
		return hasSyncNameColumn;
	}

	public void setHasSyncNameColumn(boolean hasSyncNameColumn) {
		this.hasSyncNameColumn = hasSyncNameColumn;
	}

	public boolean isHasSynchronizedRequirementsRatioColumn() {
		return hasSynchronizedRequirementsRatioColumn;
	}

	public void setHasSynchronizedRequirementsRatioColumn(boolean hasSynchronizedRequirementsRatioColumn) {
		this.hasSynchronizedRequirementsRatioColumn = hasSynchronizedRequirementsRatioColumn;
	}

	public boolean isHasSynchronizedSprintTicketsRatioColumn() {
		return hasSynchronizedSprintTicketsRatioColumn;
	}

	public void setHasSynchronizedSprintTicketsRatioColumn(boolean hasSynchronizedSprintTicketsRatioColumn) {
		this.hasSynchronizedSprintTicketsRatioColumn = hasSynchronizedSprintTicketsRatioColumn;
	}
}
