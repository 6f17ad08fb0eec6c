/*
 * Holds one GitLab field value in final fields, in whichever of five Java types it arrived. Each
 * static factory fills exactly one slot and leaves the others null. Callers test which slot is set
 * with the has* methods before calling the matching getter.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import java.util.Date;
import java.util.List;

public class GitLabValue {
	private final String stringValue;
	private final Date dateValue;
	private final List<String> stringValues;
	private final Boolean booleanValue;
	private final Integer integerValue;

	/**
	 * The public constructor accepts several non-null slots at once, so more than one has* method
	 * may then return true.
	 */
	public GitLabValue(String stringValue, Date dateValue, List<String> stringValues, Boolean booleanValue,
					   Integer integerValue) {
		this.stringValue = stringValue;
		this.dateValue = dateValue;
		this.stringValues = stringValues;
		this.booleanValue = booleanValue;
		this.integerValue = integerValue;
	}

	/**
	 * A null argument gives a value for which every has* method returns false.
	 */
	public static GitLabValue fromString(String stringValue) {
		return new GitLabValue(stringValue, null, null, null, null);
	}

	public static GitLabValue fromDate(Date dateValue) {
		return new GitLabValue(null, dateValue, null, null, null);
	}

	public static GitLabValue fromStrings(List<String> stringValues) {
		return new GitLabValue(null, null, stringValues, null, null);
	}

	public static GitLabValue fromBoolean(Boolean booleanValue) {
		return new GitLabValue(null, null, null, booleanValue, null);
	}

	public static GitLabValue fromInteger(Integer integerValue) {
		return new GitLabValue(null, null, null, null, integerValue);
	}

	public String getStringValue() {
		return stringValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public List<String> getStringValues() {
		return stringValues;
	}

	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public Integer getIntegerValue() {
		return integerValue;
	}

	/**
	 * Only a null check: an empty string or an empty list still counts as present.
	 */
	public boolean hasStringValue() {
		if (stringValue != null) {
			return true;
		}
		return false;
	}

	public boolean hasStringValues() {
		if (stringValues != null) {
			return true;
		}
		return false;
	}

	public boolean hasDateValue() {
		if (dateValue != null) {
			return true;
		}
		return false;
	}

	public boolean hasIntegerValue() {
		if (integerValue != null) {
			return true;
		}
		return false;
	}

	public boolean hasBooleanValue() {
		if (booleanValue != null) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "GitLabValue{" +
			"stringValue='" + stringValue + '\'' +
			", dateValue=" + dateValue +
			", stringValues=" + stringValues +
			'}';
	}
}
