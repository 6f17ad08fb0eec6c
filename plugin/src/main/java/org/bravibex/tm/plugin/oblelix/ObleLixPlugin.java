/*
 * Plugs a synchronisation wizard into the host platform: it names the requirement workspace as
 * where it is configured, builds per-project configuration URLs, and hands synchronisation runs,
 * error-log paths and template copies to SynchronisationService and ConfigurationService, both
 * passed in through the constructor. The synchronisation run is returned as a Runnable rather than
 * executed, wrapped so that the security context captured when performSynchronisation() is called
 * is set on whichever thread later runs it.
 */
package org.bravibex.tm.plugin.oblelix;

import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.template.TemplateConfigurablePlugin;
import org.bravibex.tm.api.wizard.InternationalizedWorkspaceWizard;
import org.bravibex.tm.api.wizard.SupervisionScreenData;
import org.bravibex.tm.api.wizard.SynchronisationPlugin;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.plugin.oblelix.domain.FieldMapping;
import org.bravibex.tm.plugin.oblelix.service.ConfigurationService;
import org.bravibex.tm.plugin.oblelix.service.SynchronisationService;
import org.bravibex.tm.web.backend.helper.JsonHelper;

public class ObleLixPlugin extends InternationalizedWorkspaceWizard
	implements SynchronisationPlugin, TemplateConfigurablePlugin {

	public static final String PLUGIN_ID = "squash.tm.plugin.oblelix";
	public static final String PLUGIN_NAME = "oblelix";
	/**
	 * The {projectId} token is swapped by plain String.replace, not by a regex or a URI template.
	 */
	private static final String CONF_URL_TEMPLATE = "plugin/oblelix/configuration/project/{projectId}";
	private static final String TEMPLATE_URL_PARAMS = "?template=true";
	private final SynchronisationService synchronisationService;

	private final ConfigurationService configurationService;

	public ObleLixPlugin(SynchronisationService synchronisationService, ConfigurationService configurationService) {
		this.synchronisationService = synchronisationService;
		this.configurationService = configurationService;
	}

	public WorkspaceType getConfiguringWorkspace() {
		return WorkspaceType.REQUIREMENT_WORKSPACE;
	}

	/**
	 * The empty body accepts every reference; no PluginValidationException is ever thrown.
	 */
	public void validate(EntityReference reference) throws PluginValidationException {
	}

	@Override
	public String getConfigurationPath(EntityReference context) {
		// The id must be non-null, or toString throws NullPointerException. Id 42 gives
		// "plugin/oblelix/configuration/project/42".
		Long id = context.getId();
		return CONF_URL_TEMPLATE.replace("{projectId}", id.toString());
	}


	@Override
	public Runnable performSynchronisation() {
		// The single-argument DelegatingSecurityContextRunnable reads SecurityContextHolder when
		// it is built, so this method must be called on a thread that already holds the user's
		// context.
		return new DelegatingSecurityContextRunnable(this.synchronisationService::performSynchronisation);
	}

	@Override
	public SupervisionScreenData getSupervisionScreenData() {
		// Starts with no extra columns, then turns on exactly four for the supervision screen.
		SupervisionScreenData data = SupervisionScreenData.withNoAdditionalColumn();
		data.setHasPerimeterColumn(true);
		data.setHasSyncNameColumn(true);
		data.setHasSynchronizedRequirementsRatioColumn(true);
		data.setHasSynchronizedSprintTicketsRatioColumn(true);
		return data;
	}

	@Override
	public String getSyncErrorLogPath(Long syncId) {
		return synchronisationService.getSyncErrorLogPath(syncId);
	}

	@Override
	public String getTemplateConfigurationPath(EntityReference context) {
		// Id 42 gives "plugin/oblelix/configuration/project/42?template=true".
		return this.getConfigurationPath(context) + TEMPLATE_URL_PARAMS;
	}

	public String getDefaultAttributeMappings() {
		// The default is only the locked built-in mapping set from FieldMapping, serialised to
		// JSON.
		return JsonHelper.serialize(FieldMapping.getLockedBuiltinMapping());
	}

	@Override
	public void synchroniseTemplateConfiguration(Long templateId, Long targetProjectId) {
		this.configurationService.synchronizeTemplateConfiguration(templateId, targetProjectId);
	}
}
