/*
 * Immutable iteration snapshot with two derived strings built from its dates. Both strings format
 * dates as `yyyy/MM/dd` in GMT. `generateIterationName` joins the start and due dates with " - ".
 * `getIterationFolderPath` puts the trimmed group in front and escapes the slashes inside each
 * date, so only the slash after the group separates path levels.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationState;

public class IterationDto {

	private final String id;
	private final String title;
	private final Date startDate;
	private final Date dueDate;
	private final String iterationGroup;
	private final IterationState state;

	public IterationDto(String id, String title, Date startDate, Date dueDate, String iterationGroup, IterationState state) {
		this.id = id;
		this.title = title;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.iterationGroup = iterationGroup;
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getIterationGroup() {
		return iterationGroup;
	}

	/**
	 * For group " Team A ", the result is `Team A/yyyy\/MM\/dd - yyyy\/MM\/dd` with the real dates
	 * filled in. Slashes inside the group are not escaped. A null group makes `trim` throw.
	 */
	public String getIterationFolderPath() {
		StringBuilder str = new StringBuilder();
		str.append(this.iterationGroup.trim());
		str.append("/");
		str.append(formatDateForPath(this.startDate));
		str.append(" - ");
		str.append(formatDateForPath(this.dueDate));
		return str.toString();
	}

	public IterationState getState() {
		return state;
	}

	public String generateIterationName() {
		StringBuilder str = new StringBuilder();
		str.append(formatDate(this.startDate));
		str.append(" - ");
		str.append(formatDate(this.dueDate));
		return str.toString();
	}

	private String formatDateForPath(Date date) {
		String formattedDate = formatDate(date);
		// We need to escape slashes
		return formattedDate.replaceAll("/", "\\\\/");
	}

	private String formatDate(Date date) {
		// A fresh instance on each call avoids sharing `SimpleDateFormat`, which is not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// Fixing GMT makes the day boundary independent of the server's default time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}

}
