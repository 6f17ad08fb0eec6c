/*
 * Unchecked exception that carries only a message supplied by the caller and has no i18n key.
 */
package org.bravibex.tm.plugin.oblelix.exception;

public class InvalidGitLabResponseException extends RuntimeException {
	private static final long serialVersionUID = 4023453430901996312L;

	public InvalidGitLabResponseException(String message) {
		super(message);
	}
}
