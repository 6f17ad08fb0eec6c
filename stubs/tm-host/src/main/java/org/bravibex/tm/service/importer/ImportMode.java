/* Stand-in for the test-management host: what an import instruction does. */
package org.bravibex.tm.service.importer;

/**
 * What an import instruction does with its target.
 */
public enum ImportMode {
	CREATE,
	UPDATE
}
