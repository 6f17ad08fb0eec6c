/* Stand-in for the test-management host: the service that builds the path headers of several nodes. */
package org.bravibex.tm.service.internal.library;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the paths of several library nodes at once.
 */
public interface EntityPathHeaderService {

	/**
	 * The path of each requirement, by id; unknown ids are left out.
	 */
	Map<Long, String> buildRequirementPathsByIds(Collection<Long> requirementIds);
}
