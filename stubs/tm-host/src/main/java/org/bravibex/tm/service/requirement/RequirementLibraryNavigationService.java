/* Stand-in for the test-management host: the service that creates and moves nodes of requirement libraries. */
package org.bravibex.tm.service.requirement;

/**
 * Folders and moves in the requirement libraries. Paths have the form of
 * {@link org.bravibex.tm.core.foundation.lang.PathUtils}: {@code /<project>/<folder>/...}.
 */
public interface RequirementLibraryNavigationService {

	/**
	 * Creates the missing folders of the path in the library of the project it names.
	 *
	 * @return the id of the last folder of the path, existing or new
	 * @throws IllegalArgumentException when the path names no folder or an unknown project
	 */
	Long mkdirs(String folderPath);

	/**
	 * The path of a folder.
	 *
	 * @throws IllegalArgumentException when there is no such folder
	 */
	String getPathAsString(Long folderId);

	/**
	 * Moves the requirements with the given ids into the folder.
	 *
	 * @throws IllegalArgumentException when the folder or a requirement does not exist
	 */
	void moveNodesToFolder(Long destinationFolderId, Long[] nodeIds);
}
