/* Stand-in for the test-management host: how the host answers the errors that actions and field checks raise. */
package org.bravibex.tm.host;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.bravibex.tm.core.foundation.exception.ActionException;
import org.bravibex.tm.exception.DomainException;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * Answers an {@link ActionException} or a {@link DomainException} thrown by any controller (the host's or a
 * plug-in's) with HTTP 400 and {@code {"message", "field"}}: the message its key names in the request's
 * locale (its own message when it has no key), and the field a DomainException is attached to.
 */
@RestControllerAdvice
public class HostErrorHandler {

	private final InternationalizationHelper messages;

	public HostErrorHandler(InternationalizationHelper messages) {
		this.messages = messages;
	}

	@ExceptionHandler(ActionException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Map<String, String> actionError(ActionException ex) {
		return answer(ex.getI18nKey(), ex.messageArgs(), ex.getMessage(), null);
	}

	@ExceptionHandler(DomainException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Map<String, String> domainError(DomainException ex) {
		return answer(ex.getI18nKey(), null, ex.getMessage(), ex.getField());
	}

	private Map<String, String> answer(String key, Object[] args, String defaultMessage, String field) {
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("message", key == null ? defaultMessage : messages.getMessage(key, args, defaultMessage, LocaleContextHolder.getLocale()));
		answer.put("field", field);
		return answer;
	}
}
