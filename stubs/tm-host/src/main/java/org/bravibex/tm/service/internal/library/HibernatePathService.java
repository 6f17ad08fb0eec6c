/* Stand-in for the test-management host: the service that builds library paths. */
package org.bravibex.tm.service.internal.library;

/**
 * Builds the path of library nodes, in the form of {@link org.bravibex.tm.core.foundation.lang.PathUtils}.
 */
public interface HibernatePathService {

	/**
	 * The path of a requirement: its folder's path and its escaped name.
	 *
	 * @throws IllegalArgumentException when there is no such requirement
	 */
	String buildRequirementPath(Long requirementId);
}
