/*
 * Immutable milestone snapshot. The `upcoming` and `expired` flags are passed in rather than
 * derived from the dates here, so they reflect whatever the creator computed and are not checked
 * against `startDate` or `dueDate`.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import java.util.Date;

import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneStateEnum;

public class MilestoneDto {

	private final String id;
	private final String title;
	private final Date startDate;
	private final Date dueDate;
	private final MilestoneStateEnum state;
	private final boolean upcoming;
	private final boolean expired;

	/**
	 * Stores arguments as given, with no null or consistency checks.
	 */
	public MilestoneDto(String id, String title, Date startDate, Date dueDate, MilestoneStateEnum state, boolean upcoming, boolean expired) {
		this.id = id;
		this.title = title;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.state = state;
		this.upcoming = upcoming;
		this.expired = expired;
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

	public MilestoneStateEnum getState() {
		return state;
	}

	public boolean isUpcoming() {
		return upcoming;
	}

	public boolean isExpired() {
		return expired;
	}
}
