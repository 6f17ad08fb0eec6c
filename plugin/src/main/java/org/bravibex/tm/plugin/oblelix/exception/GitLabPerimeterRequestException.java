/*
 * Domain error for a failed request for perimeter info, reported against the field "perimeter" and
 * resolved through a fixed i18n key.
 */
package org.bravibex.tm.plugin.oblelix.exception;

import org.bravibex.tm.exception.DomainException;

public class GitLabPerimeterRequestException extends DomainException {

	private static final String I18N_KEY = "henix.oblelix.config-page.sync.create-dialog.error.perimeter-request-exception";

	public GitLabPerimeterRequestException() {
		super("The request to retrieve perimeter info failed", "perimeter");
	}

	/**
	 * The server id goes into the message text only; the key and the field stay the same as in the
	 * no-argument form.
	 */
	public GitLabPerimeterRequestException(String serverId) {
		super("The request to retrieve perimeter info failed for server '%s'.".formatted(serverId), "perimeter");
	}

	@Override
	public String getI18nKey() {
		return I18N_KEY;
	}
}
