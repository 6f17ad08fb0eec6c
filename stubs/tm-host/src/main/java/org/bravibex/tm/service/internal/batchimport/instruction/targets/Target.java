/* Stand-in for the test-management host: what an import instruction acts on. */
package org.bravibex.tm.service.internal.batchimport.instruction.targets;

/**
 * The library node an import instruction acts on, named by its path.
 */
public interface Target {

	String getPath();
}
