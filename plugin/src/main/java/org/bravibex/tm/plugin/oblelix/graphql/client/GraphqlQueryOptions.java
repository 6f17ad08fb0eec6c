package org.bravibex.tm.plugin.oblelix.graphql.client;

/**
 * Options of one GraphQL execution. Immutable: each setter returns a new instance.
 */
public final class GraphqlQueryOptions {

	private final boolean throwTopLevelErrors;

	private GraphqlQueryOptions(boolean throwTopLevelErrors) {
		this.throwTopLevelErrors = throwTopLevelErrors;
	}

	/**
	 * Top-level errors are logged and handed to the converter, never thrown.
	 */
	public static GraphqlQueryOptions defaultOptions() {
		return new GraphqlQueryOptions(false);
	}

	/**
	 * With true, an answer carrying top-level errors makes the execution throw
	 * GraphqlTopLevelErrorsException before the converter runs.
	 */
	public GraphqlQueryOptions throwTopLevelErrors(boolean throwTopLevelErrors) {
		// Only this flag exists, so the new instance is built from the argument alone and the
		// receiver is left unchanged.
		return new GraphqlQueryOptions(throwTopLevelErrors);
	}

	public boolean shouldThrowTopLevelErrors() {
		return throwTopLevelErrors;
	}
}
