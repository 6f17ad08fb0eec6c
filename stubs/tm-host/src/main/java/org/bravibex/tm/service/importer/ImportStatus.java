/* Stand-in for the test-management host: the outcome recorded in an import log entry. */
package org.bravibex.tm.service.importer;

/**
 * Outcome recorded by an import log entry.
 */
public enum ImportStatus {
	FAILURE
}
