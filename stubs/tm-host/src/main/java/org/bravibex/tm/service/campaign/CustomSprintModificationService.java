/* Stand-in for the test-management host: the service that edits sprints. */
package org.bravibex.tm.service.campaign;

/**
 * Edits sprints.
 */
public interface CustomSprintModificationService {

	/**
	 * Renames a sprint.
	 *
	 * @throws IllegalArgumentException when there is no such sprint
	 */
	void rename(Long sprintId, String newName);
}
