/* Stand-in for the test-management host: what the host itself does with a plug-in bean, over HTTP. */
package org.bravibex.tm.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.context.ApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.template.TemplateConfigurablePlugin;
import org.bravibex.tm.api.widget.MenuItem;
import org.bravibex.tm.api.wizard.InternationalizedWorkspaceWizard;
import org.bravibex.tm.api.wizard.SupervisionScreenData;
import org.bravibex.tm.api.wizard.SynchronisationPlugin;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * The host's own use of the plug-in beans (a plug-in id is its bean name), under {@code /host/plugins}.
 */
@RestController
@RequestMapping("/host/plugins")
public class HostPluginController {

	private final ApplicationContext context;
	private final InternationalizationHelper messages;
	private final SynchronisationRunner runner;

	public HostPluginController(ApplicationContext context, InternationalizationHelper messages, SynchronisationRunner runner) {
		this.context = context;
		this.messages = messages;
		this.runner = runner;
	}

	/**
	 * The ids of the loaded plug-ins.
	 */
	@GetMapping
	public TreeSet<String> list() {
		TreeSet<String> ids = new TreeSet<>();
		ids.addAll(context.getBeansOfType(InternationalizedWorkspaceWizard.class).keySet());
		ids.addAll(context.getBeansOfType(SynchronisationPlugin.class).keySet());
		ids.addAll(context.getBeansOfType(TemplateConfigurablePlugin.class).keySet());
		return ids;
	}

	/**
	 * The wizard's name and type (in the request's locale), display and configuring workspaces and menu item.
	 */
	@GetMapping("/{pluginId}")
	public Map<String, Object> describe(@PathVariable("pluginId") String pluginId) {
		InternationalizedWorkspaceWizard wizard = plugin(pluginId, InternationalizedWorkspaceWizard.class);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("id", pluginId);
		answer.put("name", resolve(wizard.getNameKey()));
		answer.put("type", resolve(wizard.getTypeKey()));
		answer.put("displayWorkspace", wizard.getDisplayWorkspace());
		answer.put("configuringWorkspace", wizard.getConfiguringWorkspace());
		MenuItem menu = wizard.getWizardMenu();
		if (menu != null) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("url", menu.getUrl());
			item.put("label", menu.getLabel());
			item.put("tooltip", menu.getTooltip());
			item.put("accessRule", menu.getAccessRule());
			answer.put("wizardMenu", item);
		}
		return answer;
	}

	/**
	 * The paths of the plug-in's configuration page and template configuration page for the project.
	 */
	@GetMapping("/{pluginId}/projects/{projectId}/configuration-paths")
	public Map<String, String> configurationPaths(@PathVariable("pluginId") String pluginId, @PathVariable("projectId") Long projectId) {
		EntityReference project = new EntityReference(projectId);
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("configurationPath", plugin(pluginId, InternationalizedWorkspaceWizard.class).getConfigurationPath(project));
		if (context.getBean(pluginId) instanceof TemplateConfigurablePlugin templatePlugin) {
			answer.put("templateConfigurationPath", templatePlugin.getTemplateConfigurationPath(project));
		}
		return answer;
	}

	@GetMapping("/{pluginId}/supervision")
	public SupervisionScreenData supervision(@PathVariable("pluginId") String pluginId) {
		return plugin(pluginId, SynchronisationPlugin.class).getSupervisionScreenData();
	}

	/**
	 * The plug-in's default attribute mappings, as the JSON text it gives.
	 */
	@GetMapping(value = "/{pluginId}/default-attribute-mappings", produces = MediaType.APPLICATION_JSON_VALUE)
	public String defaultAttributeMappings(@PathVariable("pluginId") String pluginId) {
		return plugin(pluginId, SynchronisationPlugin.class).getDefaultAttributeMappings();
	}

	@GetMapping("/{pluginId}/synchronisations/{syncId}/error-log-path")
	public Map<String, String> errorLogPath(@PathVariable("pluginId") String pluginId, @PathVariable("syncId") Long syncId) {
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("path", plugin(pluginId, SynchronisationPlugin.class).getSyncErrorLogPath(syncId));
		return answer;
	}

	/**
	 * Runs the plug-in's synchronisation now, under the caller's authentication, and answers when it is over.
	 */
	@PostMapping("/{pluginId}/synchronisation")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void synchronise(@PathVariable("pluginId") String pluginId) {
		runner.run(plugin(pluginId, SynchronisationPlugin.class));
	}

	/**
	 * Copies the plug-in configuration of the template project to the project.
	 */
	@PostMapping("/{pluginId}/templates/{templateId}/projects/{projectId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void propagateTemplate(@PathVariable("pluginId") String pluginId, @PathVariable("templateId") Long templateId,
		@PathVariable("projectId") Long projectId) {
		plugin(pluginId, TemplateConfigurablePlugin.class).synchroniseTemplateConfiguration(templateId, projectId);
	}

	private String resolve(String key) {
		return key == null ? null : messages.getMessage(key, null, key, LocaleContextHolder.getLocale());
	}

	private <T> T plugin(String pluginId, Class<T> type) {
		if (!context.containsBean(pluginId) || !type.isInstance(context.getBean(pluginId))) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No plug-in " + pluginId + " of type " + type.getSimpleName());
		}
		return type.cast(context.getBean(pluginId));
	}
}
