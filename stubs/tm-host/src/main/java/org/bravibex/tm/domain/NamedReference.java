/* Stand-in for the test-management host: an entity named by id and name. */
package org.bravibex.tm.domain;

/**
 * The id and name of an entity, as listed to the web client.
 */
public class NamedReference {

	private final Long id;
	private final String name;

	public NamedReference(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
