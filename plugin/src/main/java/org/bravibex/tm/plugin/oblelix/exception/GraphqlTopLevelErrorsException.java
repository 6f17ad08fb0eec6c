package org.bravibex.tm.plugin.oblelix.exception;

import java.util.List;

import oblelix.com.apollographql.apollo.api.Error;

/**
 * Thrown when a GraphQL answer carries top-level errors and the query options ask for them to be
 * thrown. The raw errors are kept so that callers can map each one (by its "path") back to the
 * aliased operation that failed.
 */
public class GraphqlTopLevelErrorsException extends GraphqlClientException {
	private static final long serialVersionUID = 6170528395470962158L;

	/**
	 * Transient, so after Java serialization and back this field is null.
	 */
	private final transient List<Error> topLevelErrors;

	public GraphqlTopLevelErrorsException(String message, List<Error> topLevelErrors) {
		// There is no cause: the errors come from the answer's content, not from a thrown
		// exception.
		super(message, null);
		this.topLevelErrors = topLevelErrors;
	}

	public List<Error> getTopLevelErrors() {
		return topLevelErrors;
	}
}
