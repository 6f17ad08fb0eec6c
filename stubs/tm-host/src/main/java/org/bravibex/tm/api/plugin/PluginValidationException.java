/* Stand-in for the test-management host: the error a plug-in raises when it refuses a context. */
package org.bravibex.tm.api.plugin;

/**
 * Thrown when a plug-in cannot be used in the given context.
 */
public class PluginValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PluginValidationException(String message) {
		super(message);
	}
}
