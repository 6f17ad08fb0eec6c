/*
 * Lists the two perimeter kinds, a project or a group.
 */
package org.bravibex.tm.plugin.oblelix.domain;

public enum PerimeterType {
	PROJECT,
	GROUP
}
