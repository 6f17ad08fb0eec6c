/* Stand-in for the test-management host: data access to synchronisations. */
package org.bravibex.tm.service.internal.repository;

import java.util.Collection;
import java.util.List;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * Reads synchronisations.
 */
public interface RemoteSynchronisationDao {

	/**
	 * The synchronisations with the given ids; unknown ids are left out.
	 */
	List<RemoteSynchronisation> findAllById(Collection<Long> ids);
}
