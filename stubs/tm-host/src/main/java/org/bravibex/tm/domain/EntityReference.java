/* Stand-in for the test-management host: a typed reference to a host entity. */
package org.bravibex.tm.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference to an entity by type and id, as exchanged with the web client.
 */
public class EntityReference {

	private final EntityType type;
	private final Long id;

	@JsonCreator
	public EntityReference(@JsonProperty("type") EntityType type, @JsonProperty("id") Long id) {
		this.type = type;
		this.id = id;
	}

	public EntityType getType() {
		return type;
	}

	public Long getId() {
		return id;
	}
}
