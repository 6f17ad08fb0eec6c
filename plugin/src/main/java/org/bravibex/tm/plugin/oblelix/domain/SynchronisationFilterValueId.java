/*
 * Ten constants naming what a synchronisation filter value applies to.
 */
package org.bravibex.tm.plugin.oblelix.domain;

public enum SynchronisationFilterValueId {
	AUTHOR, ASSIGNEES, TITLE_AND_DESCRIPTION, WEIGHT, STATE, LABEL, MILESTONE, ITERATION, EPIC, TYPE
}
