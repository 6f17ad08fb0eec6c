/* Stand-in for the test-management host: the service that manages projects and their plug-in settings. */
package org.bravibex.tm.service.project;

import java.util.Map;

import org.bravibex.tm.api.workspace.WorkspaceType;

/**
 * Project settings, among them the configuration each plug-in keeps per project and workspace.
 */
public interface GenericProjectManagerService {

	/**
	 * The configuration stored for the plug-in on the project and workspace; empty (never null) when none is
	 * stored.
	 */
	Map<String, String> getPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId);

	/**
	 * Replaces the configuration stored for the plug-in on the project and workspace.
	 *
	 * @throws IllegalArgumentException when there is no such project
	 */
	void storePluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId, Map<String, String> configuration);
}
