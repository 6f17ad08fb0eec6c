/*
 * Signals that a field mapping already exists, and carries only a fixed i18n key for its message.
 */
package org.bravibex.tm.plugin.oblelix.exception;

import org.bravibex.tm.core.foundation.exception.ActionException;

public class FieldMappingAlreadyExistsException extends ActionException {

	public String getI18nKey() {
		return "henix.oblelix.config-page.exception.field-mapping-already-exists";
	}

}
