/*
 * Unchecked IllegalArgumentException that keeps the project id, so a handler can read it back
 * through getProjectId.
 */
package org.bravibex.tm.plugin.oblelix.exception;

public class PluginNotEnabledException extends IllegalArgumentException {

	private static final long serialVersionUID = -3058970414587948625L;

	final private Long projectId;

	public PluginNotEnabledException(Long projectId) {
		// String concatenation prints a null projectId as "null".
		super("The plugin ObleLix is not enabled on target project "+projectId);
		this.projectId = projectId;
	}

	public Long getProjectId() {
		return projectId;
	}


}
