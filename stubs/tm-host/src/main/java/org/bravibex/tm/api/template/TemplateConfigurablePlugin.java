/* Stand-in for the test-management host: the contract of plug-ins whose configuration a template project carries. */
package org.bravibex.tm.api.template;

import org.bravibex.tm.api.plugin.EntityReference;

/**
 * A plug-in that can be configured on a template project and copied to the projects bound to it.
 */
public interface TemplateConfigurablePlugin {

	/**
	 * The path of the page that configures this plug-in on the given template project.
	 */
	String getTemplateConfigurationPath(EntityReference context);

	/**
	 * Copies the plug-in configuration of the template project to the target project.
	 */
	void synchroniseTemplateConfiguration(Long templateId, Long targetProjectId);
}
