/*
 * Immutable description of one note job: a null existing note id means create, a non-null one
 * means update, and canEdit says whether an update may be applied in place. Creation jobs are
 * built only through forCreation, which fixes canEdit to true.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting.batch;

import com.google.common.base.Objects;

import java.util.Set;
import java.util.stream.Collectors;

import oblelix.org.jetbrains.annotations.NotNull;
import oblelix.org.jetbrains.annotations.Nullable;

/**
 * Instances of this class convey data need to process note creations or updates.
 */
public final class NoteProcessInfo {
	public final Set<Long> requirementIds;
	public final String issueGlobalId;
	public final String noteBody;
	/**
	 * This should be non-null if we're updating the note. Otherwise this will mean we're creating it.
	 */
	public final String existingNoteGlobalId;
	public final boolean canEdit;

	private NoteProcessInfo(
		@NotNull Set<Long> requirementIds,
		@NotNull String issueGlobalId,
		@NotNull String noteBody,
		@Nullable String existingNoteGlobalId,
		boolean canEdit
	) {
		this.requirementIds = requirementIds;
		this.issueGlobalId = issueGlobalId;
		this.noteBody = noteBody;
		this.existingNoteGlobalId = existingNoteGlobalId;
		this.canEdit = canEdit;
	}

	private NoteProcessInfo(
		@NotNull Set<Long> requirementIds,
		@NotNull String issueGlobalId,
		@NotNull String noteBody,
		@Nullable String existingNoteGlobalId
	) {
		// Defaults canEdit to true, so creation jobs never match the canEdit-false filter that
		// routes jobs to recreation and obsolete marking.
		this(requirementIds, issueGlobalId, noteBody, existingNoteGlobalId, true);
	}

	public static NoteProcessInfo forCreation(Set<Long> requirementIds, String issueGlobalId, String noteBody) {
		return new NoteProcessInfo(requirementIds, issueGlobalId, noteBody, null);
	}

	public static NoteProcessInfo forUpdate(Set<Long> requirementIds, String issueGlobalId, String noteBody, String noteGlobalId, boolean canEdit) {
		return new NoteProcessInfo(requirementIds, issueGlobalId, noteBody, noteGlobalId, canEdit);
	}

	public boolean isUpdate() {
		return this.existingNoteGlobalId != null;
	}

	public boolean isCreation() {
		return this.existingNoteGlobalId == null;
	}

	public String getIssueGlobalId() {
		return issueGlobalId;
	}

	/**
	 * Compares only issue id, body and existing note id with null-safe Guava checks;
	 * requirementIds and canEdit are ignored, so a job rebuilt with canEdit false equals the
	 * original, and hashCode uses the same three fields to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NoteProcessInfo that = (NoteProcessInfo) o;
		return Objects.equal(issueGlobalId, that.issueGlobalId) && Objects.equal(noteBody, that.noteBody) && Objects.equal(existingNoteGlobalId, that.existingNoteGlobalId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(issueGlobalId, noteBody, existingNoteGlobalId);
	}

	/**
	 * Used for debug logging; the note body is left out and requirement ids are joined with
	 * commas, e.g. ids 3 and 7 print as 3,7 in set iteration order.
	 */
	public String prettyPrint() {
		return "[issueGlobalId=%s, existingNoteGlobalId=%s, requirementIds=%s]".formatted(
			this.issueGlobalId,
			this.existingNoteGlobalId,
			requirementIds.stream().map(Object::toString).collect(Collectors.joining(","))
		);
	}
}
