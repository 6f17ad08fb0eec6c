/* Stand-in for the test-management host: a menu entry whose label and tooltip are message keys. */
package org.bravibex.tm.api.widget;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A menu entry whose label and tooltip come from message keys, resolved once the keys and the message
 * source are set.
 */
public class InternationalizedMenuItem extends MenuItem implements InitializingBean {

	private String labelKey;
	private String tooltipKey;
	private MessageSource messageSource;

	public void setLabelKey(String labelKey) {
		this.labelKey = labelKey;
	}

	public void setTooltipKey(String tooltipKey) {
		this.tooltipKey = tooltipKey;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Resolves the label and tooltip keys in the current locale; an unknown key stands for itself.
	 *
	 * @throws IllegalStateException when no message source is set
	 */
	@Override
	public void afterPropertiesSet() {
		if (messageSource == null) {
			throw new IllegalStateException("No message source set on menu item " + getUrl());
		}
		setLabel(resolve(labelKey));
		setTooltip(resolve(tooltipKey));
	}

	private String resolve(String key) {
		return key == null ? null : messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
	}
}
