package org.bravibex.tm.plugin.oblelix.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bravibex.tm.domain.synchronisation.SynchronisationFieldMapping;

/**
 * Maps one GitLab issue field ({@code gitLabField}) to one requirement field ({@code squashField}):
 * the name of a {@link BuiltinSquashField} or the code of a custom field. Stored as JSON in the
 * project's plug-in configuration, so it keeps a no-argument constructor and setters. Two mappings
 * are equal when their ids are. The derived {@code locked} flag is written but ignored on reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldMapping implements SynchronisationFieldMapping {

	private String id;

	private String squashField;

	/**
	 * Starts empty so that the getter is non-null even after the no-argument constructor.
	 */
	private String gitLabField = "";

	public FieldMapping() {
	}

	public FieldMapping(String id, String squashField, String gitLabField) {
		this.id = id;
		this.squashField = squashField;
		// Goes through the setter so that a null GitLab field is stored as an empty string.
		setGitLabField(gitLabField);
	}

	/**
	 * Builds a new mutable list of the locked built-in mappings on each call, so that callers may
	 * add to it.
	 */
	public static List<FieldMapping> getLockedBuiltinMapping() {
		// With NAME and DESCRIPTION locked this gives two mappings: ids "name" and "description",
		// squash fields "NAME" and "DESCRIPTION", GitLab fields "title" and "description".
		return Arrays.stream(BuiltinSquashField.values())
			.filter(BuiltinSquashField::isLocked)
			.map(field -> new FieldMapping(field.getMappingId(), field.name(), field.getDefaultGitLabField()))
			.collect(Collectors.toList());
	}

	/**
	 * Gives the GitLab field that a mapping with the given id reads by default, when the id is that
	 * of a built-in field's mapping (ignoring case) and the field has a default.
	 */
	public static Optional<String> getBuiltinMappingGitLabField(String id) {
		return Arrays.stream(BuiltinSquashField.values())
			.filter(field -> field.getMappingId().equalsIgnoreCase(id))
			.map(BuiltinSquashField::getDefaultGitLabField)
			.filter(gitLabField -> !gitLabField.isBlank())
			.findFirst();
	}

	/**
	 * @return true for the mapping of a locked built-in field, which may be neither changed nor
	 * removed
	 */
	public boolean isLocked() {
		// Depends on the squash field, not the id; custom field codes and a null squash field give
		// false.
		return BuiltinSquashField.fromSquashField(squashField).map(BuiltinSquashField::isLocked).orElse(false);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getSquashField() {
		return squashField;
	}

	public void setSquashField(String squashField) {
		this.squashField = squashField;
	}

	/**
	 * Never null: a mapping without a GitLab field reads an empty string.
	 */
	public String getGitLabField() {
		return gitLabField;
	}

	public void setGitLabField(String gitLabField) {
		this.gitLabField = gitLabField == null ? "" : gitLabField;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes, not instanceof, keeps a subclass instance unequal to a FieldMapping.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Only the id counts: mappings with the same id but other fields are equal, and two null
		// ids are equal.
		return Objects.equals(id, ((FieldMapping) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
