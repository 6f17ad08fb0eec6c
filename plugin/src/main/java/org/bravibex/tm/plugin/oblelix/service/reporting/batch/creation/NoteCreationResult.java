package org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one note creation: the new note's global id and URL (null when it was not created) and
 * the error messages met. The errors list is always a new mutable list, so that callers can add the
 * top-level errors attributed to the same issue.
 */
public record NoteCreationResult(String noteId, String noteUrl, List<String> errors) {

	public NoteCreationResult {
		// Copying also detaches the record from the caller's list. An immutable List.of passed in,
		// as error() does, can then still be appended to.
		errors = errors == null ? new ArrayList<>() : new ArrayList<>(errors);
	}

	/**
	 * A result with no note and no error yet.
	 */
	public static NoteCreationResult empty() {
		return new NoteCreationResult(null, null, null);
	}

	/**
	 * A result with no note and the given error message.
	 */
	public static NoteCreationResult error(String message) {
		return new NoteCreationResult(null, null, List.of(message));
	}
}
