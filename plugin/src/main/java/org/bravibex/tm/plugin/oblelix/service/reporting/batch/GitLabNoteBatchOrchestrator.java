/*
 * Splits note jobs into updates and creations and runs them through two batch orchestrators,
 * updates first because their outcome decides part of the creation list. Updates refused for lack
 * of permission, and jobs already flagged as not editable, are recreated as new notes and also
 * returned as notes to mark obsolete. Both batch results and that obsolete list come back together
 * in one record.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation.IssueNoteBatchCreationOrchestrator;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.creation.IssueNoteBatchCreationOrchestrator.BatchCreationResult;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.update.IssueNoteBatchUpdateOrchestrator;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.update.IssueNoteBatchUpdateOrchestrator.BatchUpdateResult;

/**
 * This orchestrator is responsible for delegating GitLab note processing (either creation or update) described by {@link NoteProcessInfo}
 */
@Component
@Transactional(readOnly = true)
public class GitLabNoteBatchOrchestrator {
	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabNoteBatchOrchestrator.class);
	private final IssueNoteBatchCreationOrchestrator batchCreator = new IssueNoteBatchCreationOrchestrator();
	private final IssueNoteBatchUpdateOrchestrator batchUpdater = new IssueNoteBatchUpdateOrchestrator();

	public BatchProcessResult processNotes(GitLabClient client, List<NoteProcessInfo> noteProcessInfos) {
		// Jobs with canEdit false; forCreation always sets canEdit true, so these are update jobs
		// that get recreated below instead of being edited.
		List<NoteProcessInfo> obsoleteNotes = noteProcessInfos.stream().filter(noteProcessInfo -> !noteProcessInfo.canEdit).toList();

		// 0. First process editions
		List<NoteProcessInfo> toUpdate = noteProcessInfos.stream().filter(NoteProcessInfo::isUpdate).filter(noteProcessInfo -> noteProcessInfo.canEdit).toList();
		LOGGER.trace("Processing {} notes to update", toUpdate.size());
		BatchUpdateResult batchUpdateResult = batchUpdater.updateNotes(client, toUpdate);

		// 1. Create new notes
		List<NoteProcessInfo> toCreate = noteProcessInfos.stream().filter(NoteProcessInfo::isCreation).collect(Collectors.toList());
		List<NoteProcessInfo> withUpdatePermissionErrors = findNotesWithUpdatePermissionErrors(batchUpdateResult, toUpdate);
		toCreate.addAll(withUpdatePermissionErrors);
		toCreate.addAll(obsoleteNotes);

		// A new list is needed because obsoleteNotes came from Stream.toList and cannot take the
		// permission failures.
		List<NoteProcessInfo> notesToMarkAsObsolete = new ArrayList<>(obsoleteNotes);
		notesToMarkAsObsolete.addAll(withUpdatePermissionErrors);

		LOGGER.trace("Processing {} notes to create", toCreate.size());
		BatchCreationResult batchCreationResult = batchCreator.createNotes(client, toCreate);
		return new BatchProcessResult(batchCreationResult, batchUpdateResult, notesToMarkAsObsolete);
	}

	/**
	 * For each issue whose update errors contain the permission phrase, rebuilds the first
	 * matching update job with canEdit false and records the issue as a fallback on
	 * batchUpdateResult, which this mutates. Example: updates for issues A and B with errors {A:
	 * [permission message]} give one rebuilt job for A and mark A as fallback, while B is
	 * untouched.
	 */
	private static List<NoteProcessInfo> findNotesWithUpdatePermissionErrors(BatchUpdateResult batchUpdateResult, List<NoteProcessInfo> toUpdate) {
		List<NoteProcessInfo> toCreate = new ArrayList<>();
		// Let's recreate the notes for which we don't have update permission
		if (!batchUpdateResult.getErrorsByIssueId().isEmpty()) {
			for (String issueId : batchUpdateResult.getErrorsByIssueId().keySet()) {
				List<String> errors = batchUpdateResult.getErrorsByIssueId().getOrDefault(issueId, Collections.emptyList());
				if (errors.stream().anyMatch(error -> error.contains("you don't have permission to perform this action"))) {
					toUpdate.stream().filter(noteInfo -> noteInfo.issueGlobalId.equals(issueId)).findFirst().ifPresent(note -> {
						toCreate.add(NoteProcessInfo.forUpdate(note.requirementIds, issueId, note.noteBody, note.existingNoteGlobalId, false));
						batchUpdateResult.addFallbackToCreate(issueId);
					});
				}
			}
		}

		if(!toCreate.isEmpty()) {
			LOGGER.debug("Found {} notes to create because of update permission errors. A new note will be created", toCreate.size());
		}
		return toCreate;
	}

	public record BatchProcessResult(BatchCreationResult batchCreationResult, BatchUpdateResult batchUpdateResult, List<NoteProcessInfo> notesToMarkAsObsolete) {
	}
}
