/* Stand-in for the test-management host: the reference to the project a plug-in page is opened for. */
package org.bravibex.tm.api.plugin;

/**
 * Reference by id to the project a plug-in is configured for.
 */
public class EntityReference {

	private final Long id;

	public EntityReference(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
