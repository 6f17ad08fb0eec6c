/*
 * Action error for a rejected custom-field mapping; it keeps the caller's message, while
 * getI18nKey always returns one fixed key.
 */
package org.bravibex.tm.plugin.oblelix.exception;

import org.bravibex.tm.core.foundation.exception.ActionException;

public class UnauthorisedCufMappingException extends ActionException {

	private static final String I18N_KEY = "henix.oblelix.config-page.field-mappings.create-mapping.error";

	public UnauthorisedCufMappingException(String message) {
		super(message);
	}

	@Override
	public String getI18nKey() {
		return I18N_KEY;
	}
}
