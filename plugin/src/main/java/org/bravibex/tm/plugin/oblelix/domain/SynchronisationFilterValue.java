package org.bravibex.tm.plugin.oblelix.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One issue filter of a synchronisation: the name of a SynchronisationFilterValueId constant and
 * the values chosen for it (usernames, label or milestone titles, wildcard raw values, global ids,
 * ...). Stored as JSON inside the synchronisation options, so it keeps a no-argument constructor and
 * setters; unknown keys are ignored so that older stored options still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SynchronisationFilterValue {

	private String id;
	/**
	 * Starts empty so that JSON without stringValues still reads as an empty list.
	 */
	private List<String> stringValues = new ArrayList<>();

	public SynchronisationFilterValue() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Never null: a missing list reads as an empty one.
	 */
	public List<String> getStringValues() {
		return stringValues;
	}

	public void setStringValues(List<String> stringValues) {
		// Copied so that later changes to the caller's list do not reach this filter; null becomes
		// empty. The getter hands out this internal list, so changes made through it do reach the
		// filter.
		this.stringValues = stringValues == null ? new ArrayList<>() : new ArrayList<>(stringValues);
	}
}
