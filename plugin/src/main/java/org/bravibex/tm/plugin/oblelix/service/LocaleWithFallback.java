package org.bravibex.tm.plugin.oblelix.service;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Provides the application {@link Locale} with a suitable fallback.
 * When no request context is available and accessing the user locale results
 * in an {@link java.lang.IllegalStateException}, the JVM default locale is used.
 */
public final class LocaleWithFallback {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocaleWithFallback.class);

	private LocaleWithFallback() {
		// This class is not meant to be instantiated.
	}

	/**
	 * LocaleContextHolder may throw IllegalStateException when no request context is bound, for
	 * example in background jobs. In that case the JVM default locale is returned instead of
	 * failing.
	 */
	public static Locale getLocaleWithFallback() {
		try {
			return LocaleContextHolder.getLocale();
		} catch (IllegalStateException e) {
			LOGGER.debug("No request context available, falling back to JVM default locale.", e);
			return Locale.getDefault();
		}
	}
}
