/*
 * Drives the plug-in through the host's HTTP endpoints with MockMvc, as the administrator set up
 * by the base class, and reads each answer back as JSON. One test checks the registration data,
 * configuration paths and supervision flags. One checks the built-in field mappings, and one the
 * error-log path across a failing and then a succeeding run. The last checks that binding a
 * project to a template copies the template's configuration onto it. Projects are persisted
 * directly with the entity manager inside a transaction, so each test gets fresh ones without
 * going through the API.
 */
package org.bravibex.tm.plugin.oblelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.domain.project.Project;

/**
 * The plug-in bean as the host uses it: registration, paths, supervision columns, default mappings, error
 * logs and template propagation.
 */
class ObleLixPluginTest extends PluginTestBase {

	/**
	 * Host-side base path of this plug-in; the tests append sub-paths such as /supervision or
	 * /synchronisations/{id}/error-log-path to it.
	 */
	private static final String PLUGIN = "/host/plugins/" + ObleLixPlugin.PLUGIN_ID;
	/**
	 * Base path of the plug-in's own configuration controller, distinct from the host path above;
	 * a project id follows /project/.
	 */
	private static final String CONFIGURATION = "/backend/plugin/oblelix/configuration";

	@PersistenceContext
	private EntityManager entityManager;

	@Test
	void hostFindsThePluginWithItsResolvedTextsPathsAndSupervisionColumns() throws Exception {
		// The plug-in list is only checked to contain the id as a quoted JSON string, so the order
		// and the other entries of the list do not matter.
		assertTrue(json(get("/host/plugins")).toString().contains('"' + ObleLixPlugin.PLUGIN_ID + '"'));

		JsonNode plugin = json(get(PLUGIN).andExpect(status().isOk()));
		assertEquals("ObleLix", plugin.path("name").asText());
		assertEquals("GitLab synchronisation", plugin.path("type").asText());
		assertEquals("CAMPAIGN_WORKSPACE", plugin.path("displayWorkspace").asText());
		assertEquals("REQUIREMENT_WORKSPACE", plugin.path("configuringWorkspace").asText());
		JsonNode menu = plugin.path("wizardMenu");
		assertEquals("plugin/oblelix/campaign-wizard", menu.path("url").asText());
		assertEquals("Plan executions from GitLab", menu.path("label").asText());
		assertEquals("Build the test plan of this campaign or iteration from GitLab issues", menu.path("tooltip").asText());
		// findValuesAsText collects every nodeType under anyOf in document order, so this requires
		// exactly these two rules, in this order.
		assertEquals(List.of("CAMPAIGN", "ITERATION"), menu.path("accessRule").path("anyOf").findValuesAsText("nodeType"));

		// The expected paths only show that the project id given in the URL, here 42, is echoed
		// into both the plain and the template configuration path.
		JsonNode paths = json(get(PLUGIN + "/projects/42/configuration-paths"));
		assertEquals("plugin/oblelix/configuration/project/42", paths.path("configurationPath").asText());
		assertEquals("plugin/oblelix/configuration/project/42?template=true", paths.path("templateConfigurationPath").asText());

		JsonNode supervision = json(get(PLUGIN + "/supervision"));
		for (String column : List.of("hasPerimeterColumn", "hasSyncNameColumn", "hasSynchronizedRequirementsRatioColumn",
			"hasSynchronizedSprintTicketsRatioColumn")) {
			// The column name is the assertion message, so a failure names the flag that was
			// false.
			assertTrue(supervision.path(column).asBoolean(), column);
		}
	}

	@Test
	void defaultAttributeMappingsAreTheLockedBuiltinMappingsThatANewProjectShows() throws Exception {
		JsonNode defaults = json(get(PLUGIN + "/default-attribute-mappings").andExpect(status().isOk()));
		// JsonNode equality compares trees, so field order and whitespace in the text block do not
		// matter, but array order and the locked flags do.
		assertEquals(JSON.readTree("""
			[{"id":"name","squashField":"NAME","gitLabField":"title","locked":true},
			 {"id":"description","squashField":"DESCRIPTION","gitLabField":"description","locked":true}]"""), defaults);

		long projectId = newProject("Defaults project", false);
		// A project that was never configured must show exactly these defaults on its
		// configuration page.
		assertEquals(defaults, page(projectId).path("userConfiguration").path("fieldMappings"));
	}

	@Test
	void errorLogPathNamesTheLogOfAFailedRunUntilARunSucceeds() throws Exception {
		long syncId = json(post(CONFIGURATION + "/project/" + PROJECT_ID + "/sync", Map.of("name", "Error log sync", "serverId", SERVER_ID,
			"perimeter", "acme/webshop", "synchronisationPath", "Error log", "remoteSelectType", "ISSUE",
			"syncedRequirementHierarchy", "FLAT")).andExpect(status().isOk())).path("id").asLong();
		String errorLogPath = PLUGIN + "/synchronisations/" + syncId + "/error-log-path";

		ObjectNode wrongToken = (ObjectNode) JSON.readTree(SAMPLE_DATA.toFile());
		wrongToken.put("token", "glpat-revoked");
		GITLAB.replaceData(new ByteArrayInputStream(JSON.writeValueAsBytes(wrongToken)));
		// The run answers 204 whatever its outcome; the failure shows only through the error-log
		// path.
		post(PLUGIN + "/synchronisation", null).andExpect(status().isNoContent());
		Path log = Path.of(json(get(errorLogPath)).path("path").asText());
		// The log's file name is built from the synchronisation id: for id 7 it would be
		// synchronisation-7.log.
		assertTrue(log.endsWith("synchronisation-" + syncId + ".log"));
		assertTrue(Files.readString(log).contains("GitLab synchronisation " + syncId));

		// With the sample data restored the next run succeeds, after which the path reads null and
		// the earlier log file no longer exists.
		GITLAB.replaceData(SAMPLE_DATA);
		post(PLUGIN + "/synchronisation", null).andExpect(status().isNoContent());
		assertTrue(json(get(errorLogPath)).path("path").isNull());
		assertFalse(Files.exists(log));
	}

	@Test
	void templatePropagationReplacesTheProjectsMappingsAndReportingSettingsAndBindsIt() throws Exception {
		long templateId = newProject("Propagated template", true);
		long projectId = newProject("Project bound to a template", false);
		String template = CONFIGURATION + "/project/" + templateId;
		String project = CONFIGURATION + "/project/" + projectId;
		post(template + "/mappings", Map.of("id", "criticality", "squashField", "CRITICALITY", "gitLabField", "labels"));
		post(template + "/value-mappings", Map.of("value", "criticality:\n  P1: CRITICAL\n"));
		post(template + "/test-reporting/enabled", Map.of("isEnabled", true));
		post(template + "/test-reporting/default-label-prefix", Map.of("defaultLabelPrefix", "QA::"));
		// The project's own settings: a mapping and a switch the template lacks, and other values.
		post(project + "/mappings", Map.of("id", "status", "squashField", "STATUS", "gitLabField", "state"));
		post(project + "/value-mappings", Map.of("value", "status:\n  opened: WORK_IN_PROGRESS\n"));
		post(project + "/test-reporting/status-label-enabled", Map.of("isEnabled", true));
		post(project + "/test-reporting/default-label-prefix", Map.of("defaultLabelPrefix", "Own::"));
		// Precondition: the project is not bound before propagation, so the true value asserted at
		// the end comes from the propagation call.
		assertFalse(page(projectId).path("isProjectConfigurationBoundToTemplate").asBoolean());

		post(PLUGIN + "/templates/" + templateId + "/projects/" + projectId, null).andExpect(status().isNoContent());

		JsonNode page = page(projectId);
		// The project's whole userConfiguration must equal the template's, so any project-only
		// setting left over fails here; the lines below name the expected values.
		assertEquals(page(templateId).path("userConfiguration"), page.path("userConfiguration"));
		JsonNode configuration = page.path("userConfiguration");
		// The project's own status mapping is gone: only the two built-in mappings and the
		// template's criticality mapping remain, in that order.
		assertEquals("[name, description, criticality]", configuration.path("fieldMappings").findValuesAsText("id").toString());
		assertEquals("criticality:\n  P1: CRITICAL\n", configuration.path("yamlFieldValueMapping").asText());
		assertTrue(configuration.path("isTestReportingEnabled").asBoolean());
		// The status-label switch, enabled only on the project, is off afterwards because the
		// template never enabled it.
		assertFalse(configuration.path("isStatusLabelEnabled").asBoolean());
		assertEquals("QA::", configuration.path("testReportingDefaultLabelPrefix").asText());
		assertTrue(page.path("isProjectConfigurationBoundToTemplate").asBoolean());
	}

	private JsonNode page(long projectId) throws Exception {
		return json(get(CONFIGURATION + "/project/" + projectId).andExpect(status().isOk()));
	}

	/**
	 * Persists a project without going through the HTTP API and returns its id from within the
	 * same transaction.
	 */
	private long newProject(String name, boolean template) {
		return inTransaction(() -> {
			Project project = new Project(name, template);
			entityManager.persist(project);
			return project.getId();
		});
	}
}
