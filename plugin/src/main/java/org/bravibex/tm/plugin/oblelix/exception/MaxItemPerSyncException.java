/*
 * Action error for a sync whose item count is over a limit; it keeps both numbers so they can fill
 * the message.
 */
package org.bravibex.tm.plugin.oblelix.exception;

import org.bravibex.tm.core.foundation.exception.ActionException;

public class MaxItemPerSyncException extends ActionException {

	private static final String I18N_KEY = "henix.oblelix.config-page.error.max-item-per-sync-limit-exceeded";

	private final int currentItems;
	private final int maxItems;

	public MaxItemPerSyncException(int currentItems, int maxItems) {
		this.currentItems = currentItems;
		this.maxItems = maxItems;
	}

	@Override
	public String getI18nKey() {
		return I18N_KEY;
	}

	/**
	 * The order is the current count, then the limit, for example {120, 100}. Any message built
	 * from this array must use that order.
	 */
	public Object[] messageArgs() {
		return new Object[]{currentItems, maxItems};
	}

}
