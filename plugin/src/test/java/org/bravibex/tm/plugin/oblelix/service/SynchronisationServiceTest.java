/*
 * Drives the plugin end to end through its HTTP endpoints. Each test creates a host project, posts
 * synchronisation forms and triggers runs by posting to the plugin's synchronisation endpoint. It
 * then reads the host tables directly with JdbcTemplate to check where requirements landed, their
 * perimeter status and their sprint planning. GitLab-side changes are made by parsing the sample
 * data, editing issues in the tree and serving it before the next run. The helpers rebuild a
 * requirement's library path by walking folder parents up to the project, escaping slashes so that
 * a name containing one stays a single path segment.
 */
package org.bravibex.tm.plugin.oblelix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.PluginTestBase;

/**
 * Synchronisation runs as the host starts them: issues of each synchronisation become requirements in
 * its folders and sprints, checked in the host store.
 */
class SynchronisationServiceTest extends PluginTestBase {

	private static final String CONFIGURATION = "/backend/plugin/oblelix/configuration";
	private static final String PLUGIN = "/host/plugins/" + ObleLixPlugin.PLUGIN_ID;
	/**
	 * Put as updatedAt on edited issues so that the next run sees them as changed since the last
	 * one; issues left with their sample value count as unchanged.
	 */
	private static final String LATER = "2026-12-10T10:00:00Z";

	/**
	 * Used to read the host tables directly, bypassing the plugin's own services, so the
	 * assertions see what a run actually stored.
	 */
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Only used by newProject to persist the host project inside inTransaction.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	@Test
	void aRunImportsTheSelectedIssuesAsMappedRequirementsInTheSyncFolderLinkedToTheirIssues() throws Exception {
		long projectId = newProject("Run project");
		// Maps the requirement field CATEGORY to the issue field type; the USER_STORY category
		// asserted for 5007 below depends on this and on the value mapping that follows.
		post(CONFIGURATION + "/project/" + projectId + "/mappings", Map.of("id", "category", "squashField", "CATEGORY", "gitLabField", "type"));
		post(CONFIGURATION + "/project/" + projectId + "/value-mappings",
			Map.of("value", "category:\n  REQUIREMENT: USER_STORY\n  ISSUE: FUNCTIONAL\n"));
		// MILESTONE hierarchy with a LABEL filter on feature: only feature issues are imported,
		// each under a folder named after its milestone, and 5006 without one sits directly in the
		// sync folder.
		long syncId = createSync(projectId, "Webshop features", "acme/webshop", "GitLab/Webshop", "MILESTONE", "LABEL", "feature");

		synchronise();

		assertEquals(Map.of(
			"5002", "/Run project/GitLab/Webshop/Release 2.0/One-page checkout",
			"5003", "/Run project/GitLab/Webshop/Release 2.0/Show delivery estimate on product page",
			"5006", "/Run project/GitLab/Webshop/Wish list",
			"5007", "/Run project/GitLab/Webshop/Release 2.0/Check out as guest"), requirements(syncId));
		// JdbcTemplate returns the row as a map keyed by upper-case column names, which is how the
		// assertions below read it.
		Map<String, Object> guest = jdbc.queryForMap("select v.description, v.category, e.remote_url, e.remote_requirement_perimeter_status"
			+ " from requirement_sync_extender e join requirement_version v on v.requirement_id = e.requirement_id"
			+ " where e.remote_synchronisation_id = ? and e.remote_req_id = '5007'", syncId);
		assertEquals("Let customers buy without an account.", guest.get("DESCRIPTION"));
		assertEquals("USER_STORY", guest.get("CATEGORY"));
		// The remote URL is the served GitLab URL plus the project path and the issue's iid, 7 for
		// issue 5007.
		assertEquals(GITLAB.getUrl() + "/acme/webshop/-/issues/7", guest.get("REMOTE_URL").toString());
		assertEquals("IN_CURRENT_PERIMETER", guest.get("REMOTE_REQUIREMENT_PERIMETER_STATUS"));
		// The sync summary comes from the configuration endpoint; 4 synchronised and 0 unprocessed
		// match the four keys asserted above.
		JsonNode sync = sync(projectId, syncId);
		assertEquals("SUCCESS", sync.path("status").asText());
		assertEquals(4, sync.path("synchronizedRequirementsCount").asInt());
		assertEquals(0, sync.path("unprocessedRequirementsCount").asInt());
	}

	@Test
	void requirementsLandInTheFoldersTheirHierarchyImpliesAndMoveWithTheirIssue() throws Exception {
		long projectId = newProject("Hierarchy project");
		// Both syncs cover the whole acme group: one by iteration filtered on a milestone, one as
		// a tree filtered on the bug label.
		long byIteration = createSync(projectId, "By iteration", "acme", "Iterations", "ITERATION", "MILESTONE", "Release 2.0");
		long byTree = createSync(projectId, "By project", "acme", "Tree", "TREE", "LABEL", "bug");
		synchronise();
		// Sprint folder names contain slashes, so the expected path escapes them as "\/", just as
		// escape() does when rebuilding paths.
		String sprint2 = "/Hierarchy project/Iterations/Platform sprints/2026\\/07\\/01 - 2027\\/12\\/31/";
		assertEquals(sprint2 + "Version the REST API", requirements(byIteration).get("5012"));
		assertEquals(sprint2 + "Show delivery estimate on product page", requirements(byIteration).get("5003"));
		// 5007 has no iteration, so it lands directly in the sync folder rather than in a sprint
		// folder.
		assertEquals("/Hierarchy project/Iterations/Check out as guest", requirements(byIteration).get("5007"));
		// In a TREE hierarchy the folders follow the GitLab project path below the group, such as
		// webshop or platform/api.
		assertEquals("/Hierarchy project/Tree/webshop/Product images load slowly on mobile", requirements(byTree).get("5004"));
		assertEquals("/Hierarchy project/Tree/platform/api/Token expiry is not checked", requirements(byTree).get("5015"));

		// Three changes, each marked with LATER: 5003 gets another iteration, 5012 loses its
		// iteration, and one issue changes project.
		ObjectNode data = sampleData();
		issue(data, 5003).put("iteration", 213).put("updatedAt", LATER);
		issue(data, 5012).put("updatedAt", LATER).remove("iteration");
		// remove(3) returns the removed issue node, which is then appended to the second project,
		// so the issue keeps its id while its project, iid, milestone and labels change; the 5004
		// assertion below expects this to be that issue.
		ObjectNode moved = (ObjectNode) ((ArrayNode) data.path("projects").get(0).path("issues")).remove(3);
		moved.put("iid", 7).put("updatedAt", LATER).remove("milestone");
		moved.putArray("labels").add("bug");
		((ArrayNode) data.path("projects").get(1).path("issues")).add(moved);
		serve(data);
		synchronise();

		// After the second run 5003 follows its new iteration into the later sprint folder, and
		// 5012, now without an iteration, goes back to the sync folder.
		assertEquals("/Hierarchy project/Iterations/Platform sprints/2028\\/01\\/03 - 2028\\/06\\/30/Show delivery estimate on product page",
			requirements(byIteration).get("5003"));
		assertEquals("/Hierarchy project/Iterations/Version the REST API", requirements(byIteration).get("5012"));
		assertEquals("/Hierarchy project/Tree/platform/api/Product images load slowly on mobile", requirements(byTree).get("5004"));
	}

	@Test
	void onlyIssuesChangedSinceTheLastRunRewriteTheirRequirementUnlessAFullRunWasCommanded() throws Exception {
		long projectId = newProject("Update project");
		// FLAT hierarchy: every requirement of the sync sits directly in the API folder.
		long syncId = createSync(projectId, "API", "acme/platform/api", "API", "FLAT", "LABEL", "api");
		synchronise();
		// Overwrites the description of every requirement of the sync locally, so the next run
		// reveals which ones it rewrites.
		jdbc.update("update requirement_version set description = 'edited here' where requirement_id in"
			+ " (select requirement_id from requirement_sync_extender where remote_synchronisation_id = ?)", syncId);

		ObjectNode data = sampleData();
		// Only 5012 gets LATER, so only its requirement is rewritten: description restored and
		// name renamed, while 5013 keeps the local edit.
		issue(data, 5012).put("title", "Version the public API").put("updatedAt", LATER);
		serve(data);
		synchronise();
		assertEquals("Serve /v2 beside /v1 and deprecate /v1.", description(syncId, "5012"));
		assertEquals("/Update project/API/Version the public API", requirements(syncId).get("5012"));
		assertEquals("edited here", description(syncId, "5013"));

		post(CONFIGURATION + "/sync/" + syncId + "/force-sync", null).andExpect(status().isOk());
		assertEquals("edited here", description(syncId, "5013"));
		synchronise();
		// The commanded full run rewrites 5013 although its issue is unchanged.
		assertEquals("GET /orders/{id} should answer 404.", description(syncId, "5013"));
		// Still six requirements, so the full run rewrote the existing ones instead of importing
		// new ones.
		assertEquals(6, requirements(syncId).size());
	}

	@Test
	void issuesLeavingThePerimeterAreMarkedOutOfItAndMovedOnlyUnderATimestampedMilestoneFilter() throws Exception {
		long projectId = newProject("Perimeter project");
		long byLabel = createSync(projectId, "Features", "acme/webshop", "Features", "MILESTONE", "LABEL", "feature");
		// The second sync selects by MILESTONE with the value STARTED; before the edit, 5003 is in
		// it under its milestone folder.
		long started = createSync(projectId, "Started", "acme/webshop", "Started", "MILESTONE", "MILESTONE", "STARTED");
		synchronise();
		assertEquals("/Perimeter project/Started/Release 2.0/Show delivery estimate on product page", requirements(started).get("5003"));

		ObjectNode data = sampleData();
		// Moves 5003 to milestone 101 and empties 5006's labels (putArray replaces the array),
		// taking each out of one sync's selection.
		issue(data, 5003).put("milestone", 101).put("updatedAt", LATER);
		issue(data, 5006).put("updatedAt", LATER).putArray("labels");
		serve(data);
		synchronise();

		// The label sync marks 5006 out of its perimeter but leaves it in its folder, while the
		// Started sync also moves 5003, to the Release 1.0 folder.
		assertEquals(Map.of("5002", "IN_CURRENT_PERIMETER", "5003", "IN_CURRENT_PERIMETER", "5006", "OUT_OF_CURRENT_PERIMETER",
			"5007", "IN_CURRENT_PERIMETER"), perimeterStatuses(byLabel));
		assertEquals("/Perimeter project/Features/Wish list", requirements(byLabel).get("5006"));
		assertEquals("OUT_OF_CURRENT_PERIMETER", perimeterStatuses(started).get("5003"));
		assertEquals("/Perimeter project/Started/Release 1.0/Show delivery estimate on product page", requirements(started).get("5003"));
		JsonNode sync = sync(projectId, byLabel);
		// Three in perimeter plus one out of it accounts for the four issues the label sync knows.
		assertEquals(3, sync.path("synchronizedRequirementsCount").asInt());
		assertEquals(1, sync.path("unprocessedRequirementsCount").asInt());

		// Serving the unedited sample file gives 5006 its label back, and the next run restores
		// its perimeter status.
		GITLAB.replaceData(SAMPLE_DATA);
		synchronise();
		assertEquals("IN_CURRENT_PERIMETER", perimeterStatuses(byLabel).get("5006"));
	}

	@Test
	void sprintSyncsMakeASprintPerIterationOrMilestoneWithItsStatusAndPlanTheRequirementsOfTheirSprintFilter() throws Exception {
		long projectId = newProject("Sprint project");
		Map<String, Object> board = sprintForm("Board sprints", "acme", "ITERATION", "Board iterations");
		// This sync selects requirements and sprints from the same board rather than by issue
		// filters.
		board.putAll(Map.of("remoteSelectType", "BOARD", "remoteSelectValue", "gid://gitlab/Board/401",
			"sprintRemoteSelectType", "BOARD", "sprintSelectValue", "gid://gitlab/Board/401"));
		long byIteration = createSync(projectId, board);
		Map<String, Object> milestones = sprintForm("Milestone sprints", "acme/webshop", "MILESTONE", "Webshop milestones");
		// Requirements are filtered by the feature label while sprints take their issues by ISSUE
		// selection.
		milestones.putAll(Map.of("remoteSelectType", "ISSUE", "filterValues", List.of(Map.of("id", "LABEL", "stringValues", List.of("feature"))),
			"sprintRemoteSelectType", "ISSUE"));
		long byMilestone = createSync(projectId, milestones);
		Map<String, Object> group = sprintForm("Group sprints", "acme", "ITERATION", "Api iterations");
		// Only the sprint part gets a filter (label api); the requirement part of this form has no
		// filterValues.
		group.putAll(Map.of("sprintRemoteSelectType", "ISSUE", "sprintFilterValues", List.of(Map.of("id", "LABEL", "stringValues", List.of("api")))));
		long byGroup = createSync(projectId, group);
		ObjectNode data = sampleData();
		((ObjectNode) data.path("projects").get(0).path("milestones").get(0)).put("startDate", "2030-01-01").put("dueDate", "2030-12-31");
		serve(data);

		// The assertions are checked after a second run, which must leave the sprints, planning
		// and counts as asserted.
		synchronise();
		synchronise();

		// List.copyOf of a TreeMap key set is in sorted order, so comparing it with a list checks
		// exactly which issues were imported.
		assertEquals(List.of("5002", "5003", "5007", "5012", "5013", "5014", "5016"), List.copyOf(requirements(byIteration).keySet()));
		// Keys are sprint names, "group : range"; values are the status followed by the sorted
		// planned keys, e.g. "UPCOMING [5014]".
		assertEquals(Map.of(
			"Platform sprints : 2026/01/05 - 2026/06/30", "CLOSED []",
			"Platform sprints : 2026/07/01 - 2027/12/31", "OPEN [5002, 5003, 5012, 5013, 5016]",
			"Platform sprints : 2028/01/03 - 2028/06/30", "UPCOMING [5014]"), sprints(byIteration, "Board iterations"));
		assertEquals(Map.of(
			"Platform sprints : 2026/01/05 - 2026/06/30", "CLOSED [5011]",
			"Platform sprints : 2026/07/01 - 2027/12/31", "OPEN [5012, 5013, 5016]",
			"Platform sprints : 2028/01/03 - 2028/06/30", "UPCOMING [5014]"), sprints(byGroup, "Api iterations"));
		assertEquals(Map.of("Release 1.0", "CLOSED []", "Release 2.0", "OPEN [5002, 5003, 5007]", "Webshop hotfixes", "UPCOMING []"),
			sprints(byMilestone, "Webshop milestones"));
		JsonNode sync = sync(projectId, byMilestone);
		// Three planned tickets and three left unprocessed for the milestone sync.
		assertEquals(3, sync.path("synchronizedSprintTicketsCount").asInt());
		assertEquals(3, sync.path("unprocessedSprintTicketsCount").asInt());
		// The board sync plans 5 tickets in its open sprint and 1 in its upcoming one, hence 6.
		assertEquals(6, sync(projectId, byIteration).path("synchronizedSprintTicketsCount").asInt());
	}

	@Test
	void aSyncThatFailsIsRecordedWithItsErrorLogWhileTheOtherSyncsStillRun() throws Exception {
		long projectId = newProject("Failure project");
		long lost = createSync(projectId, "Lost project", "acme/platform/api", "Lost", "FLAT", "LABEL", "api");
		long kept = createSync(projectId, "Kept project", "acme/webshop", "Kept", "FLAT", "LABEL", "bug");
		ObjectNode data = sampleData();
		((ObjectNode) data.path("projects").get(1)).put("fullPath", "acme/platform/api-renamed");
		serve(data);

		synchronise();

		assertEquals("FAILURE", sync(projectId, lost).path("status").asText());
		// The plugin exposes the failed run's error log as a file path; the log must name the
		// missing perimeter.
		Path log = Path.of(json(get(PLUGIN + "/synchronisations/" + lost + "/error-log-path")).path("path").asText());
		assertTrue(Files.readString(log).contains("acme/platform/api"));
		assertEquals(0, requirements(lost).size());
		assertEquals("SUCCESS", sync(projectId, kept).path("status").asText());
		// The failure of one sync does not stop the other in the same run.
		assertEquals(List.of("5001", "5004", "5005"), List.copyOf(requirements(kept).keySet()));
	}

	// ---- helpers

	private void synchronise() throws Exception {
		// Each test's assertions read the database right after this call returns.
		post(PLUGIN + "/synchronisation", null).andExpect(status().isNoContent());
	}

	private long createSync(long projectId, String name, String perimeter, String path, String hierarchy, String filter,
							String filterValue) throws Exception {
		// No sprint path is given, so the form has no sprint part; synchronisationPath, which
		// sprintForm sets to the name, is then replaced by path.
		Map<String, Object> form = sprintForm(name, perimeter, hierarchy, null);
		form.put("filterValues", List.of(Map.of("id", filter, "stringValues", List.of(filterValue))));
		form.put("synchronisationPath", path);
		return createSync(projectId, form);
	}

	private long createSync(long projectId, Map<String, Object> form) throws Exception {
		// The new synchronisation's id is read from the JSON response and used in later URLs and
		// queries.
		return json(post(CONFIGURATION + "/project/" + projectId + "/sync", form).andExpect(status().isOk())).path("id").asLong();
	}

	/**
	 * The form of an issue synchronisation, with a sprint part when a sprint path is given.
	 */
	private static Map<String, Object> sprintForm(String name, String perimeter, String hierarchy, String sprintPath) {
		// Copied into a LinkedHashMap because Map.of is immutable and callers add keys with put
		// and putAll.
		Map<String, Object> form = new LinkedHashMap<>(Map.of("name", name, "serverId", SERVER_ID, "perimeter", perimeter,
			"synchronisationPath", name, "remoteSelectType", "ISSUE", "syncedRequirementHierarchy", hierarchy));
		if (sprintPath != null) {
			form.put("sprintSynchronisationPath", sprintPath);
		}
		return form;
	}

	private JsonNode sync(long projectId, long syncId) throws Exception {
		// Scans the project's synchronisations for the id; a missing one throws AssertionError so
		// the test fails there.
		for (JsonNode sync : json(get(CONFIGURATION + "/project/" + projectId)).path("synchronisations")) {
			if (sync.path("id").asLong() == syncId) {
				return sync;
			}
		}
		throw new AssertionError("No synchronisation " + syncId);
	}

	/**
	 * @return the library path of each requirement of the synchronisation, by issue key
	 */
	private Map<String, String> requirements(long syncId) {
		// A TreeMap keeps the issue keys sorted for key-order assertions.
		Map<String, String> paths = new TreeMap<>();
		jdbc.queryForList("select e.remote_req_id, r.folder_id, v.name from requirement_sync_extender e"
				+ " join requirement r on r.id = e.requirement_id join requirement_version v on v.requirement_id = r.id"
				+ " where e.remote_synchronisation_id = ?", syncId)
			.forEach(row -> paths.put((String) row.get("REMOTE_REQ_ID"),
				folderPath(((Number) row.get("FOLDER_ID")).longValue()) + "/" + escape(row.get("NAME"))));
		return paths;
	}

	private String folderPath(long folderId) {
		// Runs one query per level: a root folder (null parent) starts with "/" and the project
		// name, and each level below appends its escaped name.
		Map<String, Object> folder = jdbc.queryForMap("select f.name, f.parent_id, p.name project from requirement_folder f"
			+ " join project p on p.id = f.project_id where f.id = ?", folderId);
		Object parent = folder.get("PARENT_ID");
		return (parent == null ? "/" + folder.get("PROJECT") : folderPath(((Number) parent).longValue())) + "/" + escape(folder.get("NAME"));
	}

	private static String escape(Object name) {
		// A name "a/b" becomes "a\/b", so slashes inside folder and requirement names are not read
		// as path separators.
		return name.toString().replace("/", "\\/");
	}

	private Map<String, String> perimeterStatuses(long syncId) {
		Map<String, String> statuses = new TreeMap<>();
		// The status column is aliased as s, hence the "S" key read below.
		jdbc.queryForList("select remote_req_id, remote_requirement_perimeter_status s from requirement_sync_extender"
				+ " where remote_synchronisation_id = ?", syncId)
			.forEach(row -> statuses.put((String) row.get("REMOTE_REQ_ID"), (String) row.get("S")));
		return statuses;
	}

	private String description(long syncId, String key) {
		// queryForObject throws when the sync has no requirement for that key or more than one.
		return jdbc.queryForObject("select v.description from requirement_sync_extender e join requirement_version v"
			+ " on v.requirement_id = e.requirement_id where e.remote_synchronisation_id = ? and e.remote_req_id = ?", String.class, syncId, key);
	}

	/**
	 * @return for each sprint of the synchronisation, in the named sprint group, its status and the
	 * sorted issue keys of the requirements planned in it
	 */
	private Map<String, String> sprints(long syncId, String sprintGroup) {
		Map<String, String> sprints = new TreeMap<>();
		// For each sprint a second query lists the planned keys in order; a List's toString gives
		// the form "[5012, 5013]".
		jdbc.queryForList("select s.id, s.name, s.status from sprint s join sprint_group g on g.id = s.sprint_group_id"
				+ " where s.remote_synchronisation_id = ? and g.name = ?", syncId, sprintGroup)
			.forEach(row -> sprints.put((String) row.get("NAME"), row.get("STATUS") + " " + jdbc.queryForList(
				"select remote_req_id from sprint_requirement_sync_extender where sprint_id = ? order by remote_req_id",
				String.class, row.get("ID"))));
		return sprints;
	}

	private long newProject(String name) {
		// Persists the project inside inTransaction and returns its generated id, which the
		// configuration URLs need.
		return inTransaction(() -> {
			Project project = new Project(name, false);
			entityManager.persist(project);
			return project.getId();
		});
	}

	private static ObjectNode sampleData() throws Exception {
		return (ObjectNode) JSON.readTree(SAMPLE_DATA.toFile());
	}

	/**
	 * Searches the issues of every project by id; an unknown id throws IllegalArgumentException.
	 */
	private static ObjectNode issue(JsonNode data, int id) {
		for (JsonNode project : data.path("projects")) {
			for (JsonNode issue : project.path("issues")) {
				if (issue.path("id").asInt() == id) {
					return (ObjectNode) issue;
				}
			}
		}
		throw new IllegalArgumentException("No issue " + id);
	}

	private static void serve(JsonNode data) throws Exception {
		// Serialises the edited tree and replaces all served data with it; call it before the run
		// that should see the edits.
		GITLAB.replaceData(new ByteArrayInputStream(JSON.writeValueAsBytes(data)));
	}
}
