/*
 * Registers the plugin bean with Spring, giving it the two services received through the
 * constructor, name and type message keys, the campaign workspace for display and a wizard menu
 * item. @ComponentScan covers this package and its sub-packages, which hold those services and the
 * controller.
 */
package org.bravibex.tm.plugin.oblelix;

import jakarta.inject.Inject;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.bravibex.tm.api.security.acls.Permissions;
import org.bravibex.tm.api.widget.InternationalizedMenuItem;
import org.bravibex.tm.api.widget.MenuItem;
import org.bravibex.tm.api.widget.TreeNodeType;
import org.bravibex.tm.api.widget.access.AccessRuleBuilder;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.plugin.oblelix.service.ConfigurationService;
import org.bravibex.tm.plugin.oblelix.service.SynchronisationService;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * Spring configuration for X-Squash4GitLab plugin
 */
@Configuration("squash.tm.plugin.oblelix.conf")
@ComponentScan
public class SpringConfig {

	private final SynchronisationService synchronisationService;
	private final ConfigurationService configurationService;

	@Inject
	private InternationalizationHelper langHelper;

	public SpringConfig(SynchronisationService synchronisationService, ConfigurationService configurationService) {
		this.synchronisationService = synchronisationService;
		this.configurationService = configurationService;
	}


	/**
	 * Creates the plugin bean, named after ObleLixPlugin.PLUGIN_ID, with its wizard menu.
	 */
	@Bean(name = ObleLixPlugin.PLUGIN_ID)
	public ObleLixPlugin obleLixPlugin() {
		ObleLixPlugin plugin = new ObleLixPlugin(this.synchronisationService, this.configurationService);
		// Matches the @Bean name, so the plugin reports the same id the container registered it
		// under.
		plugin.setBeanName(ObleLixPlugin.PLUGIN_ID);
		plugin.setNameKey("henix.oblelix.plugin.name");
		plugin.setTypeKey("henix.oblelix.plugin.type");
		plugin.setDisplayWorkspace(WorkspaceType.CAMPAIGN_WORKSPACE);
		plugin.setWizardMenu(wizardItem());
		return plugin;
	}

	private MenuItem wizardItem() {
		InternationalizedMenuItem item = new InternationalizedMenuItem();
		item.setUrl("plugin/oblelix/campaign-wizard");
		// The menu item is enabled only when a single tree node is selected and the user holds
		// WRITE on it, the node being a campaign or an iteration.
		item.setAccessRule(AccessRuleBuilder.singleNodeSelection()
			.nodePermission(TreeNodeType.CAMPAIGN, Permissions.WRITE)
			.or()
			.nodePermission(TreeNodeType.ITERATION, Permissions.WRITE)
			.build());
		item.setTooltipKey("henix.oblelix.execplan.menu.tooltip");
		item.setLabelKey("henix.oblelix.execplan.menu.label");
		// langHelper is field-injected, so this method must run only after injection; before that
		// it would pass null.
		item.setMessageSource(langHelper);
		// The item is built with new, not by the container, so afterPropertiesSet is called by
		// hand, and only after all the setters above have run.
		item.afterPropertiesSet();
		return item;
	}

}
