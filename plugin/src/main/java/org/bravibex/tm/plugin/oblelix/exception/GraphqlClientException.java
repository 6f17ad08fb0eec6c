package org.bravibex.tm.plugin.oblelix.exception;

/**
 * A GraphQL request to GitLab could not be executed (network failure, timeout, unreadable answer,
 * interruption) or, through GraphqlTopLevelErrorsException, came back with top-level errors when the
 * caller asked for them to be thrown. Unchecked; callers treat it as a transient failure.
 */
public class GraphqlClientException extends RuntimeException {
	private static final long serialVersionUID = -2874505151207437514L;

	/**
	 * The cause may be null, as GraphqlTopLevelErrorsException passes when there is no underlying
	 * exception.
	 */
	public GraphqlClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
