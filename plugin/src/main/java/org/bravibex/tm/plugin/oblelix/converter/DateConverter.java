package org.bravibex.tm.plugin.oblelix.converter;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Parses the dates GitLab sends as text.
 */
public final class DateConverter {

	private DateConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * Accepts an ISO-8601 timestamp with offset ("2024-01-31T10:15:30Z", "2024-01-31T10:15:30.123+01:00")
	 * or a date alone ("2024-01-31"), which is read as midnight UTC.
	 *
	 * @return the date, or null when the text is null, blank or in neither form
	 */
	public static Date parseDate(String date) {
		if (date == null || date.isBlank()) {
			return null;
		}
		String text = date.trim();
		try {
			// Exactly ten characters is read as a date alone (yyyy-MM-dd). Any other length goes
			// to the offset parser, so "2024-01-31T10:15:30" without an offset yields null.
			if (text.length() == 10) {
				return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
			}
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
