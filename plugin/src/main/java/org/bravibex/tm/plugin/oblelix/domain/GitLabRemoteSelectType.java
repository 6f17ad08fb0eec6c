package org.bravibex.tm.plugin.oblelix.domain;

/**
 * How a synchronisation selects its GitLab issues. The constant name is stored in the host
 * synchronisation's select type (and in the sprint select type of the options).
 */
public enum GitLabRemoteSelectType {
	/**
	 * Every issue of the perimeter that matches the synchronisation's filters.
	 */
	ISSUE,
	/**
	 * The issues of one board of the perimeter; the board id is the select value.
	 */
	BOARD
}
