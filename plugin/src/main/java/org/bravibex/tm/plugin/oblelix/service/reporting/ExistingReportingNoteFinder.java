package org.bravibex.tm.plugin.oblelix.service.reporting;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;

@Component
public class ExistingReportingNoteFinder {


	/**
	 * find existing note in which the reporting should (edit) or can (generate) occur
	 *
	 * @param client                 GitLabClient to use
	 * @param gitLabIssue            the reported issue
	 * @param tmSignature            the signature contained in the Squash TM report
	 * @param trackedCommentGlobalId the global id of the tracked comment, if any
	 * @return the existing reporting note if present
	 */
	public Optional<GitLabNote> findExistingReportingNote(GitLabClient client, GitLabIssue gitLabIssue, String tmSignature, String trackedCommentGlobalId) {
		// A tracked ID takes precedence. If it matches no note, the result is empty, with no
		// fallback to a signature search.
		if (trackedCommentGlobalId != null) {
			return findExistingReportingNoteById(gitLabIssue, trackedCommentGlobalId, client);
		} else {
			return findExistingReportingNoteBySignature(gitLabIssue, tmSignature, client);
		}
	}

	private Optional<GitLabNote> findExistingReportingNoteById(GitLabIssue gitLabIssue, String trackedCommentId, GitLabClient client) {
		// IDs are compared by their digits only, so different prefixed forms of the same note ID
		// match.
		Optional<GitLabNote> existingNote = gitLabIssue.getNotes().stream()
			.filter(note -> extractNumericNoteId(note.globalId()).equals(extractNumericNoteId(trackedCommentId)))
			.findFirst();

		if (existingNote.isPresent()) {
			return existingNote;
		}

		// because of GitLab pagination, notes might not be present in the provided issue, if so fetch all pages and search for existing note
		return findExistingReportingNoteByIdInAllPages(gitLabIssue, trackedCommentId, client);

	}

	private Optional<GitLabNote> findExistingReportingNoteByIdInAllPages(GitLabIssue gitLabIssue, String trackedCommentId, GitLabClient client) {
		// A null cursor requests the first page. The loop stops when a page reports no end cursor.
		String cursor = null;
		do {
			GitLabClient.Page<List<GitLabNote>> page = client.getNoteClient().getIssueNotesPage(gitLabIssue.getGlobalId(), cursor);
			var existingNote = page.items().stream()
				.filter(note -> extractNumericNoteId(note.globalId()).equals(extractNumericNoteId(trackedCommentId)))
				.findFirst();
			// The first match ends the search, so no further pages are fetched.
			if (existingNote.isPresent()) {
				return existingNote;
			}
			cursor = page.endCursor();
		} while (cursor != null);
		return Optional.empty();
	}

	private static String extractNumericNoteId(String noteGlobalId) {
		// Removes every non-digit character.
		return noteGlobalId.replaceAll("\\D", "");
	}

	/**
	 * find existing note in which the reporting should (edit) or can (generate) occur based on whether the note's content has the provided signature
	 *
	 * @param client      GitLabClient to use
	 * @param gitLabIssue the reported issue
	 * @param signature   the signature contained in the Squash TM report
	 * @return the existing reporting note if present
	 */
	private Optional<GitLabNote> findExistingReportingNoteBySignature(GitLabIssue gitLabIssue, String signature, GitLabClient client) {
		Optional<GitLabNote> existingNote = findReportingNoteWithSignature(gitLabIssue.getNotes(), signature);
		if (existingNote.isPresent()) {
			return existingNote;
		}
		// because of GitLab pagination, notes might not be present in the provided issue, if so fetch all pages and search for existing note
		return findExistingReportingNoteBySignatureInAllPages(gitLabIssue, signature, client);

	}

	private Optional<GitLabNote> findExistingReportingNoteBySignatureInAllPages(GitLabIssue gitLabIssue, String signature, GitLabClient client) {
		String cursor = null;
		// Unlike the ID search, every page is read and the match from the last page that has one
		// wins.
		GitLabNote lastMatchingNote = null;

		do {
			GitLabClient.Page<List<GitLabNote>> page = client.getNoteClient().getIssueNotesPage(gitLabIssue.getGlobalId(), cursor);
			final Optional<GitLabNote> existingNote = findReportingNoteWithSignature(page.items(), signature);
			if (existingNote.isPresent()) {
				lastMatchingNote = existingNote.get();
			}
			cursor = page.endCursor();
		} while (cursor != null);

		return Optional.ofNullable(lastMatchingNote);
	}

	private static Optional<GitLabNote> findReportingNoteWithSignature(List<GitLabNote> notes, String signature) {
		// A null note list counts as no match.
		if (notes == null) {
			return Optional.empty();
		}
		// All whitespace is removed from both sides before comparing. A note matches only if it
		// starts with "##" and ends with the signature.
		final String trimmedSignature = StringUtils.trimAllWhitespace(signature);
		return notes.stream()
			.filter(note -> StringUtils.trimAllWhitespace(note.body()).endsWith(trimmedSignature))
			.filter(note -> StringUtils.trimAllWhitespace(note.body()).startsWith("##"))
			// Since this function will be used to find a note to update, we want to take the last one
			.reduce((first, second) -> second);
	}

}
