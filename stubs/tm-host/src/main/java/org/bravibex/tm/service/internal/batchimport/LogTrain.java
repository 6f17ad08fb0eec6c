/* Stand-in for the test-management host: the log of an import. */
package org.bravibex.tm.service.internal.batchimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bravibex.tm.service.importer.ImportStatus;
import org.bravibex.tm.service.importer.LogEntry;

/**
 * The entries an import wrote, in order.
 */
public class LogTrain {

	private final List<LogEntry> entries = new ArrayList<>();

	public void addEntry(LogEntry entry) {
		entries.add(entry);
	}

	public List<LogEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	/**
	 * Whether an entry records a failure.
	 */
	public boolean hasCriticalErrors() {
		return entries.stream().anyMatch(e -> e.getStatus() == ImportStatus.FAILURE);
	}
}
