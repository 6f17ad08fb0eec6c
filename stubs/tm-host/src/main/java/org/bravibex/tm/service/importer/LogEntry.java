/* Stand-in for the test-management host: one line of an import log. */
package org.bravibex.tm.service.importer;

import org.bravibex.tm.service.internal.batchimport.instruction.targets.Target;

/**
 * One line of an import log: its target, outcome, and for a failure the message key and its arguments.
 */
public class LogEntry {

	private final Target target;
	private final ImportStatus status;
	private final String i18nError;
	private final Object[] errorArgs;

	public LogEntry(Target target, ImportStatus status, String i18nError, Object... errorArgs) {
		this.target = target;
		this.status = status;
		this.i18nError = i18nError;
		this.errorArgs = errorArgs;
	}

	public Target getTarget() {
		return target;
	}

	public ImportStatus getStatus() {
		return status;
	}

	public String getI18nError() {
		return i18nError;
	}

	public Object[] getErrorArgs() {
		return errorArgs;
	}
}
