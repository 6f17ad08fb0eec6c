/*
 * Domain error for missing credentials, reported against the field "serverId" with a fixed i18n
 * key.
 */
package org.bravibex.tm.plugin.oblelix.exception;

import org.bravibex.tm.exception.DomainException;

public class NoCredentialsException extends DomainException {

	private static final String I18N_KEY = "henix.oblelix.config-page.sync.create-dialog.error.no-credentials-exception";

	public NoCredentialsException() {
		super("No credentials provided", "serverId");
	}

	/**
	 * The server id is added to the message text only.
	 */
	public NoCredentialsException(String serverId) {
		super("No credentials provided for server '%s'.".formatted(serverId), "serverId");
	}

	@Override
	public String getI18nKey() {
		return I18N_KEY;
	}
}
