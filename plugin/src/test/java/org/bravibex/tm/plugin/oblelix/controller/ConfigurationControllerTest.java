package org.bravibex.tm.plugin.oblelix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.PluginTestBase;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;

/**
 * The configuration page's calls, each on a project of its own, and the errors the host shows for them.
 */
class ConfigurationControllerTest extends PluginTestBase {

	private static final String BASE = "/backend/plugin/oblelix/configuration";
	/**
	 * Item limit per synchronisation, set as a system property only by the max-items test, which
	 * clears it in a finally block so no other test runs with a limit.
	 */
	private static final String MAX_ITEMS = "squash.external.synchronisation.max-items-per-sync";

	@PersistenceContext
	private EntityManager entityManager;

	@Test
	void configurationPageAndPerimeterDataOfAProjectAndAGroup() throws Exception {
		long projectId = newProject();
		JsonNode page = page(projectId);
		assertEquals(projectId, page.path("projectId").asLong());
		assertTrue(page.path("servers").findValuesAsText("name").contains("GitLab"));
		// A fresh project has no synchronisations and only the two built-in field mappings.
		assertEquals(0, page.path("synchronisations").size());
		assertEquals(List.of("name", "description"), page.path("userConfiguration").path("fieldMappings").findValuesAsText("id"));

		JsonNode project = json(post(BASE + "/sync/filters/info", Map.of("perimeter", "acme/webshop", "bugTrackerId", SERVER_ID))
			.andExpect(status().isOk()));
		assertTrue(project.path("users").findValuesAsText("username").containsAll(List.of("dave", "alice")));
		assertTrue(project.path("labels").toString().contains("\"ui\""));
		assertEquals(List.of("Webshop board"), project.path("boards").findValuesAsText("title"));
		// Scoped labels are grouped by the scope before the double colon, so both workflow labels
		// are listed under workflow, in this order.
		assertEquals(List.of("workflow::doing", "workflow::review"), texts(project.path("detailedLabels").path("scopedLabels").path("workflow")));
		assertFalse(project.path("isCommunityInstance").asBoolean());

		// The same call with a group path returns group data instead: a group-level board, epics
		// and iterations, and a project-only member is not listed among the users.
		JsonNode group = json(post(BASE + "/sync/filters/info", Map.of("perimeter", "acme", "bugTrackerId", SERVER_ID))
			.andExpect(status().isOk()));
		assertFalse(group.path("users").findValuesAsText("username").contains("dave"));
		assertEquals(List.of("Release 2.0 delivery"), group.path("boards").findValuesAsText("title"));
		assertTrue(group.path("epics").findValuesAsText("title").contains("Reporting"));
		assertEquals(List.of("Sprint 1", "Sprint 2", "Sprint 3"), group.path("iterations").findValuesAsText("title"));
	}

	@Test
	void validatesAndSimulatesANewSynchronisationWithItsFilters() throws Exception {
		long projectId = newProject();
		Map<String, Object> form = form("acme/webshop", "ITERATION");
		post(BASE + "/project/" + projectId + "/validate-form-step-one", form).andExpect(status().isOk());

		// The filters narrow the issue selection: opened state and the bug label together leave
		// two issues of the project.
		form.put("filterValues", List.of(filter("STATE", "opened"), filter("LABEL", "bug")));
		assertEquals(List.of("acme/webshop#4", "acme/webshop#5"), references(json(simulate(projectId, "simulate-new-sync", form))));

		// A board selection on the group perimeter: the board is named by its GitLab global id,
		// and the selected issues come from two projects under the group.
		Map<String, Object> board = form("acme", "FLAT");
		board.put("remoteSelectType", "BOARD");
		board.put("remoteSelectValue", "gid://gitlab/Board/401");
		assertEquals(List.of("acme/platform/api#2", "acme/platform/api#3", "acme/platform/api#4", "acme/platform/api#6",
			"acme/webshop#2", "acme/webshop#3", "acme/webshop#7"), references(json(simulate(projectId, "simulate-new-sync", board))));

		// Adding a sprint path and select type turns the same form into a sprint simulation; each
		// sprint id keys its sorted references in a TreeMap, which equals the expected Map.of
		// whatever the answer order.
		form.put("sprintSynchronisationPath", "Sprints");
		form.put("sprintRemoteSelectType", "ISSUE");
		Map<String, List<String>> sprints = new TreeMap<>();
		json(simulate(projectId, "simulate-new-sprint-sync", form))
			.forEach(sprint -> sprints.put(sprint.path("id").asText(), references(sprint.path("gitLabIssues"))));
		assertEquals(Map.of("211", List.of("acme/webshop#1"), "212", List.of("acme/webshop#2", "acme/webshop#3", "acme/webshop#5"),
			"213", List.of("acme/webshop#6")), sprints);
	}

	@Test
	void createsAndChangesSynchronisationsOfAProjectAndOfAGroup() throws Exception {
		long projectId = newProject();
		Map<String, Object> webshop = form("acme/webshop", "MILESTONE");
		webshop.put("remoteSelectType", "BOARD");
		webshop.put("remoteSelectValue", "gid://gitlab/Board/402");
		webshop.put("filterValues", List.of(filter("LABEL", "bug")));
		long webshopId = createSync(projectId, webshop).path("id").asLong();
		Map<String, Object> acme = form("acme", "ITERATION");
		acme.put("filterValues", List.of(filter("STATE", "opened")));
		JsonNode acmeSync = createSync(projectId, acme);
		// form() gives the relative path GitLab/acme here (lastIndexOf returns -1, so the whole
		// perimeter is kept), and the stored path gets /projectName prefixed.
		assertEquals("/" + projectName(projectId) + "/GitLab/acme", acmeSync.path("synchronisationPath").asText());

		post(BASE + "/sync/" + webshopId + "/name", Map.of("name", "Webshop bugs")).andExpect(status().isOk());
		post(BASE + "/sync/" + webshopId + "/filters", Map.of("filterValues", List.of(filter("LABEL", "ui")))).andExpect(status().isOk());
		post(BASE + "/sync/" + webshopId + "/update-board", Map.of("boardId", "gid://gitlab/Board/403")).andExpect(status().isOk());
		// toggle-sync is the only change endpoint here that also carries the project id in its
		// path.
		post(BASE + "/project/" + projectId + "/sync/" + webshopId + "/toggle-sync", Map.of("isEnabled", false)).andExpect(status().isOk());
		post(BASE + "/sync/" + webshopId + "/update-reporting", Map.of("statusLabelEnabled", true, "statusLabelPrefix", "qa::"))
			.andExpect(status().isOk()).andExpect(jsonPath("$.statusLabelPrefix").value("qa::"));

		JsonNode synchronisations = page(projectId).path("synchronisations");
		assertEquals(2, synchronisations.size());
		// The test relies on the page listing the first-created synchronisation, the webshop one,
		// at index 0.
		JsonNode changed = synchronisations.get(0);
		assertEquals("Webshop bugs", changed.path("name").asText());
		assertEquals("MILESTONE", changed.path("syncedRequirementHierarchy").asText());
		// The filter change replaced the bug label rather than adding to it.
		assertEquals("[{\"id\":\"LABEL\",\"stringValues\":[\"ui\"]}]", changed.path("filterValues").toString());
		assertEquals("gid://gitlab/Board/403", changed.path("remoteSelectValue").asText());
		assertFalse(changed.path("isEnabled").asBoolean());
		// The status-label flag is read from the stored entity through
		// GitLabRemoteSynchronisation, inside a transaction opened by inTransaction.
		assertTrue(inTransaction(() -> GitLabRemoteSynchronisation.isStatusLabelEnabled(entityManager.find(RemoteSynchronisation.class, webshopId))));
		JsonNode group = synchronisations.get(1);
		assertEquals("acme", group.path("perimeter").asText());
		assertEquals("ITERATION", group.path("syncedRequirementHierarchy").asText());
		assertTrue(group.path("isEnabled").asBoolean());
	}

	@Test
	void sprintSynchronisationIsAddedChangedAndRemovedThenSynchronisationsAreDeleted() throws Exception {
		long projectId = newProject();
		Map<String, Object> form = form("acme/webshop", "ITERATION");
		long syncId = createSync(projectId, form).path("id").asLong();
		// A second synchronisation lets the force-sync and delete calls below address two ids at
		// once.
		long otherId = createSync(projectId, form("acme/platform/api", "FLAT")).path("id").asLong();

		form.put("sprintSynchronisationPath", "Sprints/Webshop");
		form.put("sprintRemoteSelectType", "ISSUE");
		form.put("sprintFilterValues", List.of(filter("LABEL", "feature")));
		form.put("mappings", Map.of("labels", Map.of("plainLabels", List.of("feature"))));
		form.put("displayState", true);
		post(BASE + "/sync/" + syncId + "/create-sprint-sync", form).andExpect(status().isOk());
		JsonNode sync = page(projectId).path("synchronisations").get(0);
		// The sprint path gets the same /projectName prefix as the main synchronisation path.
		assertEquals("/" + projectName(projectId) + "/Sprints/Webshop", sync.path("sprintSynchronisationPath").asText());
		assertEquals("[{\"id\":\"LABEL\",\"stringValues\":[\"feature\"]}]", sync.path("sprintFilterValues").toString());
		assertEquals("[\"feature\"]", sync.path("mappings").path("labels").path("plainLabels").toString());
		assertTrue(sync.path("displayState").asBoolean());

		form.put("sprintRemoteSelectType", "BOARD");
		form.put("sprintSelectValue", "gid://gitlab/Board/402");
		// The update is sent without mappings, and the stored mappings then read null, so an
		// update replaces them instead of merging.
		form.remove("mappings");
		post(BASE + "/sync/" + syncId + "/update-sprint-sync", form).andExpect(status().isOk());
		sync = page(projectId).path("synchronisations").get(0);
		assertEquals("gid://gitlab/Board/402", sync.path("sprintSelectValue").asText());
		assertTrue(sync.path("mappings").isNull());

		// Deleting the sprint synchronisation only turns its enable flag off; the synchronisation
		// itself stays listed.
		post(BASE + "/sync/" + syncId + "/delete-sprint-sync", null).andExpect(status().isOk())
			.andExpect(jsonPath("$.sprintSynchronisationEnable").value(false));
		assertFalse(page(projectId).path("synchronisations").get(0).path("sprintSynchronisationEnable").asBoolean());

		// Several ids joined by a comma in one path segment address both synchronisations, for
		// force-sync and for the delete that follows.
		post(BASE + "/sync/" + syncId + "," + otherId + "/force-sync", null).andExpect(status().isOk());
		perform(delete(BASE + "/project/" + projectId + "/sync/" + syncId + "," + otherId), null).andExpect(status().isOk());
		assertEquals(0, page(projectId).path("synchronisations").size());
	}

	@Test
	void fieldMappingsAreAddedChangedAndRemovedAndValueMappingsStored() throws Exception {
		long projectId = newProject();
		String mappings = BASE + "/project/" + projectId + "/mappings";
		// An empty GitLab field lets the server choose one: STATUS gets state, CRITICALITY with
		// labels keeps labels.
		post(mappings, Map.of("squashField", "STATUS", "gitLabField", "")).andExpect(jsonPath("$.gitLabValue").value("state"));
		post(mappings, Map.of("squashField", "CRITICALITY", "gitLabField", "labels")).andExpect(jsonPath("$.gitLabValue").value("labels"));
		// The mapping id comes from the Squash field given at creation (CRITICALITY gives
		// criticality) and stays the same after that field is changed; CATEGORY then defaults to
		// type.
		post(mappings + "/criticality/squashField", Map.of("value", "CATEGORY")).andExpect(jsonPath("$.gitLabValue").value("type"));
		post(mappings + "/criticality/gitLabField", Map.of("value", "milestone")).andExpect(status().isOk());
		// Deleting status,name removes only status: the locked name mapping survives, as the
		// expected list below shows.
		perform(delete(mappings + "/status,name"), null).andExpect(status().isOk());
		assertEquals("[{\"id\":\"name\",\"squashField\":\"NAME\",\"gitLabField\":\"title\",\"locked\":true},"
				+ "{\"id\":\"description\",\"squashField\":\"DESCRIPTION\",\"gitLabField\":\"description\",\"locked\":true},"
				+ "{\"id\":\"criticality\",\"squashField\":\"CATEGORY\",\"gitLabField\":\"milestone\",\"locked\":false}]",
			page(projectId).path("userConfiguration").path("fieldMappings").toString());

		String yaml = "criticality:\n  priority::high: CRITICAL\n";
		post(BASE + "/project/" + projectId + "/value-mappings", Map.of("value", yaml)).andExpect(status().isOk());
		get(BASE + "/project/" + projectId + "/value-mappings").andExpect(jsonPath("$.mappings").value(yaml));

		// Invalid YAML is answered 200 but does not survive: once the page has been loaded, the
		// stored text reads back as an empty string.
		post(BASE + "/project/" + projectId + "/value-mappings", Map.of("value", "criticality: [defect")).andExpect(status().isOk());
		page(projectId);
		get(BASE + "/project/" + projectId + "/value-mappings").andExpect(jsonPath("$.mappings").value(""));
	}

	@Test
	void testReportingSettingsAreStoredForTheProject() throws Exception {
		long projectId = newProject();
		String reporting = BASE + "/project/" + projectId + "/test-reporting";
		post(reporting + "/enabled", Map.of("isEnabled", true)).andExpect(status().isOk());
		post(reporting + "/status-label-enabled", Map.of("isEnabled", true)).andExpect(status().isOk());
		post(reporting + "/default-label-prefix", Map.of("defaultLabelPrefix", "tests::")).andExpect(status().isOk());
		JsonNode configuration = page(projectId).path("userConfiguration");
		assertTrue(configuration.path("isTestReportingEnabled").asBoolean());
		assertTrue(configuration.path("isStatusLabelEnabled").asBoolean());
		assertEquals("tests::", configuration.path("testReportingDefaultLabelPrefix").asText());

		// An empty body on the switch endpoint turns it off, so a missing isEnabled counts as
		// false.
		post(reporting + "/status-label-enabled", Map.of()).andExpect(status().isOk());
		assertFalse(page(projectId).path("userConfiguration").path("isStatusLabelEnabled").asBoolean());
	}

	@Test
	void incompleteFormsAreRefusedBeforeAnythingIsStored() throws Exception {
		long projectId = newProject();
		// Each row changes one field of an otherwise valid form: a blank name, a board type
		// without a board value, the hierarchy DEEP, and a sprint type without a sprint path; each
		// must answer 400.
		for (String[] change : new String[][] { { "name", " " }, { "remoteSelectType", "BOARD" }, { "syncedRequirementHierarchy", "DEEP" },
			{ "sprintRemoteSelectType", "ISSUE" } }) {
			Map<String, Object> form = form("acme/webshop", "FLAT");
			form.put(change[0], change[1]);
			post(BASE + "/project/" + projectId + "/sync", form).andExpect(status().isBadRequest());
		}
		// None of the four refused forms left a synchronisation behind.
		assertEquals(0, page(projectId).path("synchronisations").size());
	}

	@Test
	void unknownPerimetersAndServersWithoutCredentialsAreShownOnTheirField() throws Exception {
		long projectId = newProject();
		// The error names the perimeter field, both when reading filter data and when validating
		// step one of the form.
		expectError(post(BASE + "/sync/filters/info", Map.of("perimeter", "acme/nothing", "bugTrackerId", SERVER_ID)),
			"perimeter", "No GitLab project or group has this path.");
		expectError(post(BASE + "/project/" + projectId + "/validate-form-step-one", form("acme/nothing", "FLAT")),
			"perimeter", "No GitLab project or group has this path.");

		// A server persisted with null credentials and the id 9999, which no code here creates,
		// must both give the same credentials error on serverId.
		long noToken = inTransaction(() -> {
			BugTracker server = new BugTracker("GitLab without token", "gitlab", GITLAB.getUrl(), null);
			entityManager.persist(server);
			return server.getId();
		});
		for (long serverId : new long[] { noToken, 9999 }) {
			Map<String, Object> form = form("acme/webshop", "FLAT");
			form.put("serverId", serverId);
			expectError(post(BASE + "/project/" + projectId + "/validate-form-step-one", form),
				"serverId", "No credentials are set for this GitLab server.");
		}
	}

	@Test
	void selectionsOverTheMaxItemsPerSyncAreRefused() throws Exception {
		long projectId = newProject();
		Map<String, Object> form = form("acme/webshop", "ITERATION");
		try {
			// With a limit of 7 the form passes and is created; at 6 the same form is refused,
			// matching the message's count of 7 issues.
			System.setProperty(MAX_ITEMS, "7");
			post(BASE + "/project/" + projectId + "/validate-form-step-one", form).andExpect(status().isOk());
			long syncId = createSync(projectId, form).path("id").asLong();

			System.setProperty(MAX_ITEMS, "6");
			String tooMany = "This synchronisation would select 7 issues, more than the 6 allowed per synchronisation.";
			// A null field means the error is expected with a null field in the answer, as for the
			// other whole-form errors here.
			expectError(post(BASE + "/project/" + projectId + "/sync", form), null, tooMany);
			form.put("sprintSynchronisationPath", "Sprints");
			form.put("sprintRemoteSelectType", "ISSUE");
			// The sprint synchronisation is checked against the same limit; adding an opened-state
			// sprint filter brings it under 6 and it is created.
			expectError(post(BASE + "/sync/" + syncId + "/create-sprint-sync", form), null, tooMany);
			form.put("sprintFilterValues", List.of(filter("STATE", "opened")));
			post(BASE + "/sync/" + syncId + "/create-sprint-sync", form).andExpect(status().isOk());
		} finally {
			System.clearProperty(MAX_ITEMS);
		}
		// Only the synchronisation created under the limit of 7 exists; the refused creations
		// stored nothing.
		assertEquals(1, page(projectId).path("synchronisations").size());
	}

	@Test
	void duplicateOrLockedMappingsAreRefusedAndAFieldMappedElsewhereCanBeMappedAgain() throws Exception {
		long projectId = newProject();
		String mappings = BASE + "/project/" + projectId + "/mappings";
		// REFERENCE with an empty GitLab field gets reference, as the final list shows.
		post(mappings, Map.of("squashField", "REFERENCE", "gitLabField", "")).andExpect(status().isOk());
		// A second mapping of the same Squash field is refused even with its own id and GitLab
		// field, and so is a new mapping of the locked NAME field.
		expectError(post(mappings, Map.of("id", "number", "squashField", "REFERENCE", "gitLabField", "iid")), null, "A mapping already exists for this field.");
		expectError(post(mappings, Map.of("squashField", "NAME", "gitLabField", "description")), null, "A mapping already exists for this field.");
		// Changing a locked mapping and mapping an unknown Squash field give the same message.
		expectError(post(mappings + "/name/gitLabField", Map.of("value", "description")), null, "This field cannot be mapped.");
		expectError(post(mappings, Map.of("squashField", "MY FIELD", "gitLabField", "weight")), null, "This field cannot be mapped.");
		// Once the category mapping is moved to CRITICALITY, CATEGORY is free again and is mapped
		// a second time, so two mappings end up on type.
		post(mappings, Map.of("squashField", "CATEGORY", "gitLabField", "")).andExpect(status().isOk());
		post(mappings + "/category/squashField", Map.of("value", "CRITICALITY")).andExpect(status().isOk());
		post(mappings, Map.of("squashField", "CATEGORY", "gitLabField", "")).andExpect(status().isOk());
		JsonNode fieldMappings = page(projectId).path("userConfiguration").path("fieldMappings");
		assertEquals(List.of("title", "description", "reference", "type", "type"), fieldMappings.findValuesAsText("gitLabField"));
		assertEquals(List.of("NAME", "DESCRIPTION", "REFERENCE", "CRITICALITY", "CATEGORY"), fieldMappings.findValuesAsText("squashField"));
	}

	private long newProject() {
		return inTransaction(() -> {
			// The random UUID keeps project names unique across tests sharing the database.
			Project project = new Project("Configuration " + UUID.randomUUID(), false);
			entityManager.persist(project);
			return project.getId();
		});
	}

	private String projectName(long projectId) {
		return inTransaction(() -> entityManager.find(Project.class, projectId).getName());
	}

	private JsonNode page(long projectId) throws Exception {
		return json(get(BASE + "/project/" + projectId).andExpect(status().isOk()));
	}

	/**
	 * A mutable map so tests can add or override fields; for acme/webshop the path is
	 * GitLab/webshop, the text after the last slash.
	 */
	private static Map<String, Object> form(String perimeter, String hierarchy) {
		return new HashMap<>(Map.of("name", "sync", "serverId", SERVER_ID, "perimeter", perimeter,
			"synchronisationPath", "GitLab/" + perimeter.substring(perimeter.lastIndexOf('/') + 1), "remoteSelectType", "ISSUE",
			"syncedRequirementHierarchy", hierarchy));
	}

	private static Map<String, Object> filter(String id, String value) {
		return Map.of("id", id, "stringValues", List.of(value));
	}

	private JsonNode createSync(long projectId, Map<String, Object> form) throws Exception {
		return json(post(BASE + "/project/" + projectId + "/sync", form).andExpect(status().isOk()));
	}

	private ResultActions simulate(long projectId, String simulation, Map<String, Object> form) throws Exception {
		return post(BASE + "/project/" + projectId + "/" + simulation, form).andExpect(status().isOk());
	}

	/**
	 * Copied into a new list and sorted in natural order, so comparisons ignore the order of the
	 * answer.
	 */
	private static List<String> references(JsonNode issues) {
		List<String> references = new ArrayList<>(issues.findValuesAsText("reference"));
		references.sort(null);
		return references;
	}

	private static List<String> texts(JsonNode array) {
		List<String> texts = new ArrayList<>();
		array.forEach(node -> texts.add(node.asText()));
		return texts;
	}

	/**
	 * Asserts a 400 whose message and field both match; a null field expects a null field in the
	 * answer.
	 */
	private static void expectError(ResultActions result, String field, String message) throws Exception {
		result.andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(message))
			.andExpect(jsonPath("$.field").value(field));
	}
}
