/* Stand-in for the test-management host: the base of errors about an invalid value of a field. */
package org.bravibex.tm.exception;

/**
 * An unchecked error about the value of one field of the data being handled.
 */
public class DomainException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String field;

	protected DomainException(String message, String field) {
		super(message);
		this.field = field;
	}

	/**
	 * The name of the field the error is attached to.
	 */
	public String getField() {
		return field;
	}

	/**
	 * The message key that describes this error to the user; null when there is none.
	 */
	public String getI18nKey() {
		return null;
	}
}
