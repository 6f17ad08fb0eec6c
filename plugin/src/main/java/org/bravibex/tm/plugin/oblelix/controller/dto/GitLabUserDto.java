package org.bravibex.tm.plugin.oblelix.controller.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A member of a GitLab project or group as offered in the configuration form: the username, which
 * filters use as value, and the name shown to the user, "Name (username)".
 */
public class GitLabUserDto {

	private final String username;
	private final String displayedName;

	/**
	 * Both keys are read by this constructor. A missing key leaves its field null, and nothing
	 * checks the "Name (username)" shape.
	 */
	@JsonCreator
	public GitLabUserDto(@JsonProperty("username") String username, @JsonProperty("displayedName") String displayedName) {
		this.username = username;
		this.displayedName = displayedName;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayedName() {
		return displayedName;
	}
}
