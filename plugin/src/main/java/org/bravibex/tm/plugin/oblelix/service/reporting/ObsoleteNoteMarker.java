package org.bravibex.tm.plugin.oblelix.service.reporting;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;

/**
 * Marks a reporting note that could not be updated (not editable, or refused by GitLab) as
 * obsolete, once a new reporting note has replaced it: a reply is posted in the old note's
 * discussion, pointing to the new note when its URL is known.
 */
@Component
public class ObsoleteNoteMarker {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObsoleteNoteMarker.class);

	private final GitLabReportingLocaleHelper gitLabReportingLocaleHelper;

	public ObsoleteNoteMarker(GitLabReportingLocaleHelper gitLabReportingLocaleHelper) {
		this.gitLabReportingLocaleHelper = gitLabReportingLocaleHelper;
	}

	/**
	 * Replies to the old note's discussion that the note is obsolete. Nothing is posted when the
	 * old note is no longer found on the issue or has no discussion. GitLab errors are logged, not
	 * thrown, so that the other notes of the batch are still marked.
	 *
	 * @param client the client of the GitLab server holding the issue
	 * @param issueGlobalId the global id of the issue
	 * @param existingNoteGlobalId the global id of the obsolete note
	 * @param newNoteUrl the URL of the note that replaces it, or null if unknown
	 */
	public void markAsObsolete(GitLabClient client, String issueGlobalId, String existingNoteGlobalId, String newNoteUrl) {
		try {
			Optional<GitLabNote> existingNote = findNote(client, issueGlobalId, existingNoteGlobalId);
			// The reply has to go into the old note's discussion, so without a discussion id there
			// is nowhere to post it.
			if (existingNote.isEmpty() || existingNote.get().discussionId() == null) {
				LOGGER.warn("Obsolete note {} of issue {} was not found or has no discussion; it is left as is.",
						existingNoteGlobalId, issueGlobalId);
				return;
			}
			// Only the reply is posted here; the old note itself is not changed.
			client.getNoteClient().createDiscussionNote(
					issueGlobalId,
					existingNote.get().discussionId(),
					gitLabReportingLocaleHelper.buildObsoleteNote(newNoteUrl));
		} catch (GraphqlClientException exception) {
			LOGGER.error("Could not mark note {} of issue {} as obsolete.", existingNoteGlobalId, issueGlobalId, exception);
		}
	}

	/**
	 * Pages through the issue's notes, starting with a null cursor for the first page. It stops at
	 * the first page that holds the note, so later pages are not fetched. It returns empty when no
	 * page has a note with that global id.
	 */
	private static Optional<GitLabNote> findNote(GitLabClient client, String issueGlobalId, String noteGlobalId) {
		String cursor = null;
		do {
			GitLabClient.Page<List<GitLabNote>> page = client.getNoteClient().getIssueNotesPage(issueGlobalId, cursor);
			Optional<GitLabNote> note = page.items().stream()
					.filter(candidate -> noteGlobalId.equals(candidate.globalId()))
					.findFirst();
			if (note.isPresent()) {
				return note;
			}
			// A null end cursor marks the last page and ends the loop.
			cursor = page.endCursor();
		} while (cursor != null);
		return Optional.empty();
	}
}
