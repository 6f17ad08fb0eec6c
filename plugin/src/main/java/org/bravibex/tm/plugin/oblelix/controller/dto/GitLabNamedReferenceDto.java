package org.bravibex.tm.plugin.oblelix.controller.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A GitLab object known by its global id and its title (epic, board, milestone, iteration), or a
 * user known by username (id) and display name (title). JSON: {"id": ..., "title": ...}.
 */
public class GitLabNamedReferenceDto {

	private final String id;
	private final String title;

	/**
	 * Jackson builds instances through this constructor, so the fields stay final; a missing key
	 * leaves its field null.
	 */
	@JsonCreator
	public GitLabNamedReferenceDto(@JsonProperty("id") String id, @JsonProperty("title") String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The title as one requirement path segment: slashes are escaped so that a title such as
	 * "Release 1/2" stays one folder ("Release 1\/2"). Null when the title is null.
	 */
	@JsonIgnore
	public String getTitleForPath() {
		return title == null ? null : title.replace("/", "\\/");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GitLabNamedReferenceDto other)) {
			return false;
		}
		// Both id and title must match. The same id with a renamed title counts as a different
		// reference.
		return Objects.equals(id, other.id) && Objects.equals(title, other.title);
	}

	/**
	 * Hashes the same two fields that equals compares, so sets and map keys stay consistent with
	 * equality.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, title);
	}
}
