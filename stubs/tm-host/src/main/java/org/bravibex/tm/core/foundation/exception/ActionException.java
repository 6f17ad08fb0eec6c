/* Stand-in for the test-management host: the base of errors an action reports to the user. */
package org.bravibex.tm.core.foundation.exception;

/**
 * An unchecked error raised by a user action, shown through its message key.
 */
public class ActionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActionException() {
		super();
	}

	public ActionException(String message) {
		super(message);
	}

	/**
	 * The message key that describes this error to the user; null when there is none.
	 */
	public String getI18nKey() {
		return null;
	}

	/**
	 * The arguments of the message the key names; none unless a subclass gives some.
	 */
	public Object[] messageArgs() {
		return new Object[0];
	}
}
