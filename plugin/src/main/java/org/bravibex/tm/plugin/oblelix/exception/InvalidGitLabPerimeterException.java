/*
 * Domain error for a rejected GitLab perimeter, reported against the field "perimeter" with a
 * fixed i18n key.
 */
package org.bravibex.tm.plugin.oblelix.exception;

import org.bravibex.tm.exception.DomainException;

public class InvalidGitLabPerimeterException extends DomainException {

	private static final String I18N_KEY = "henix.oblelix.config-page.sync.create-dialog.error.invalid-perimeter";

	public InvalidGitLabPerimeterException() {
		super("Invalid GitLab perimeter.", "perimeter");
	}

	/**
	 * Puts the rejected value into the message text; the i18n key and the field stay unchanged.
	 */
	public InvalidGitLabPerimeterException(String perimeterValue) {
		super("Invalid GitLab perimeter '%s'.".formatted(perimeterValue), "perimeter");
	}

	@Override
	public String getI18nKey() {
		return I18N_KEY;
	}
}
