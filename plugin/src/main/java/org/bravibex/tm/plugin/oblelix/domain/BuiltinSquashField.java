package org.bravibex.tm.plugin.oblelix.domain;

import java.util.Arrays;
import java.util.Optional;

/**
 * Requirement attributes of the host that a field mapping can fill from a GitLab issue. The
 * lowercase constant name is the id of the field's built-in mapping and the key of its value
 * mappings in the YAML text (see ValueMappings).
 */
public enum BuiltinSquashField {
	/**
	 * Only NAME and DESCRIPTION are locked, so they are the only built-in mappings every project
	 * gets.
	 */
	NAME("title", true),
	DESCRIPTION("description", true),
	REFERENCE("reference", false),
	/**
	 * An empty default means a new criticality mapping reads no GitLab field until one is chosen.
	 */
	CRITICALITY("", false),
	STATUS("state", false),
	CATEGORY("type", false);

	private final String defaultGitLabField;
	private final boolean locked;

	BuiltinSquashField(String defaultGitLabField, boolean locked) {
		this.defaultGitLabField = defaultGitLabField;
		this.locked = locked;
	}

	/**
	 * @return the GitLab field a new mapping of this field reads when none is chosen; empty when
	 * there is no sensible default
	 */
	public String getDefaultGitLabField() {
		return defaultGitLabField;
	}

	/**
	 * @return true when every project maps this field and its mapping can be neither changed nor
	 * removed
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * @return the id of this field's built-in mapping, the lowercase constant name
	 */
	public String getMappingId() {
		return name().toLowerCase();
	}

	/**
	 * Finds the field named by a mapping's squash field, ignoring case.
	 *
	 * @return the field, or empty for a custom field code or a null value
	 */
	public static Optional<BuiltinSquashField> fromSquashField(String squashField) {
		// Constant names are unique, so at most one field matches; a null argument matches none.
		return Arrays.stream(values()).filter(field -> field.name().equalsIgnoreCase(squashField)).findFirst();
	}
}
