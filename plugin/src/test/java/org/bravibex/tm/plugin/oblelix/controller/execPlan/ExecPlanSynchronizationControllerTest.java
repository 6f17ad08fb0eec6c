/*
 * Exercises the plugin's execution-plan wizard endpoints over MockMvc, with a real database
 * reached through the JPA EntityManager. Each test builds a fresh host project with newProject and
 * usually synchronises a GitLab perimeter through the configuration API and the host's
 * synchronisation endpoint. It then links test cases to the synchronised requirements with cover,
 * which must come after synchronise because it looks requirements up by synchronisation id and
 * remote issue id. Responses are parsed as JSON and narrowed by helpers that key issues by id or
 * keep only the current project's test cases, because other tests' data shares the database.
 */
package org.bravibex.tm.plugin.oblelix.controller.execPlan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.bravibex.tm.domain.campaign.Campaign;
import org.bravibex.tm.domain.campaign.Iteration;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.domain.testcase.RequirementVersionCoverage;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.PluginTestBase;
import org.bravibex.tm.plugin.oblelix.exception.PluginNotEnabledException;

/**
 * The execution-plan wizard over HTTP: a project synchronised from the GitLab stand-in's {@code acme/webshop},
 * some of whose requirements are covered by test cases, and the test plans the wizard builds from them.
 */
class ExecPlanSynchronizationControllerTest extends PluginTestBase {

	/**
	 * Base path of every plugin endpoint called here; the host's own synchronisation endpoint is
	 * the only other URL used.
	 */
	private static final String WIZARD = "/backend/plugin/oblelix/";
	/**
	 * Prefix of the GitLab global issue ids in requests and responses; flags strips exactly this
	 * many characters, so it assumes every returned id starts with it.
	 */
	private static final String ISSUE = "gid://gitlab/Issue/";

	/**
	 * Every use below runs inside inTransaction, so lazy reads and persists happen within a
	 * transaction.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/** A project of the host with a campaign, its iteration and test cases. */
	private record HostProject(long id, long campaign, long iteration, List<Long> testCases) {
	}

	/**
	 * Only the first of the two test cases covers issue 5003, so the whole path from designer page
	 * to new iteration must single it out.
	 */
	@Test
	void wizardTurnsTheTestCasesCoveringSynchronisedIssuesIntoANewIteration() throws Exception {
		HostProject project = newProject(2);
		long sync = synchronise(project, "acme/webshop");
		cover(sync, "5003", project.testCases().get(0));

		JsonNode page = json(get(WIZARD + "exec-plan-designer?campaign=" + project.campaign()).andExpect(status().isOk()));
		assertEquals("CAMPAIGN", page.at("/selectedNode/type").asText());
		assertEquals(project.id(), page.at("/selectedNode/projectId").asLong());
		assertTrue(page.path("servers").findValues("id").stream().anyMatch(id -> id.asLong() == SERVER_ID));
		assertEquals("[\"acme/webshop\"]", page.path("existingGitLabPerimeters").toString());

		JsonNode issues = json(post(WIZARD + "exec-plan-designer/issues/search",
			Map.of("serverId", SERVER_ID, "perimeter", "acme/webshop", "projectId", project.id())));
		JsonNode issue = byId(issues).get(ISSUE + 5003);
		assertTrue(issue.path("syncedAsFeature").asBoolean() && issue.path("featureIsCovered").asBoolean(), issue::toString);

		JsonNode testCases = json(post(WIZARD + "exec-plan/test-cases/search-by-issues", List.of(Map.of("id", ISSUE + 5003))));
		assertEquals(Set.of(ISSUE + 5003), issueIdsByTestCase(testCases, project).get(project.testCases().get(0)));

		String campaign = WIZARD + "campaigns/" + project.campaign();
		// The campaign already holds the one iteration newProject creates, named "Iteration", and
		// no other.
		assertEquals("[\"Iteration\"]", json(get(campaign + "/iterations/meta")).path("existingIterationNames").toString());
		JsonNode created = json(post(campaign + "/iterations/new", Map.of("target", target("CAMPAIGN", project.campaign()),
			"iterationName", "Sprint 1", "testCaseIds", List.of(project.testCases().get(0)))).andExpect(status().isOk()));

		assertEquals("ITERATION", created.path("type").asText());
		// The new iteration is found by the id from the response and read back in its own
		// transaction to check the stored name and plan.
		Iteration iteration = inTransaction(() -> entityManager.find(Iteration.class, created.path("id").asLong()));
		assertEquals("Sprint 1", iteration.getName());
		assertEquals(List.of(project.testCases().get(0)), iterationPlan(iteration.getId()));
	}

	/**
	 * Covers three outcomes: a project with no synchronisation is refused with its id, an
	 * iteration parameter works once a synchronisation exists, and a call with neither parameter
	 * is rejected.
	 */
	@Test
	void designerNeedsACampaignOrIterationOfAProjectWithASynchronisation() throws Exception {
		HostProject project = newProject(0);
		PluginNotEnabledException disabled = assertInstanceOf(PluginNotEnabledException.class,
			failure(() -> get(WIZARD + "exec-plan-designer?campaign=" + project.campaign())));
		assertEquals(project.id(), disabled.getProjectId());

		synchronise(project, "acme/webshop");
		JsonNode node = json(get(WIZARD + "exec-plan-designer?iteration=" + project.iteration())).path("selectedNode");
		assertEquals("ITERATION", node.path("type").asText());
		assertEquals(project.iteration(), node.path("id").asLong());
		assertEquals(project.id(), node.path("projectId").asLong());

		assertInstanceOf(IllegalArgumentException.class, failure(() -> get(WIZARD + "exec-plan-designer")));
	}

	/**
	 * The perimeter "acme" is wider than the synchronised "acme/webshop", and a LABEL filter
	 * narrows it; each expected value reads "syncedAsFeature featureIsCovered", e.g. 5002 is the
	 * only issue covered by a test case.
	 */
	@Test
	void issueSearchFlagsTheIssuesSynchronisedIntoTheRequestedProject() throws Exception {
		HostProject project = newProject(1);
		long sync = synchronise(project, "acme/webshop");
		cover(sync, "5002", project.testCases().get(0));
		HostProject other = newProject(0);

		// A mutable copy, because projectId is replaced below for the second search.
		Map<String, Object> request = new HashMap<>(Map.of("serverId", SERVER_ID, "perimeter", "acme", "projectId", project.id(),
			"filterValues", List.of(Map.of("id", "LABEL", "stringValues", List.of("feature")))));
		Map<String, JsonNode> issues = byId(json(post(WIZARD + "exec-plan-designer/issues/search", request)));
		assertEquals(Map.of(5002, "true true", 5003, "true false", 5006, "true false", 5007, "true false",
			5012, "false false", 5014, "false false"), flags(issues));

		// The same search for a project with no synchronisation must flag nothing, so both flags
		// depend on the requested project.
		request.put("projectId", other.id());
		issues = byId(json(post(WIZARD + "exec-plan-designer/issues/search", request)));
		assertTrue(flags(issues).values().stream().allMatch("false false"::equals), issues::toString);
	}

	/**
	 * The request mixes forms: 5003 with its URL on this server, 5002 without the prefix, 5001
	 * with a URL on another host and 5014, which no test case covers; the expected result keeps
	 * 5002 as sent, and only test cases 0 and 1 appear.
	 */
	@Test
	void testCaseSearchFollowsTheRequirementsSynchronisedFromTheIssuesOfTheirServer() throws Exception {
		HostProject project = newProject(3);
		long sync = synchronise(project, "acme/webshop");
		List<Long> testCases = project.testCases();
		cover(sync, "5003", testCases.get(0));
		cover(sync, "5003", testCases.get(1));
		cover(sync, "5002", testCases.get(1));
		cover(sync, "5001", testCases.get(2));

		String url = GITLAB.getUrl() + "/acme/webshop/-/issues/";
		JsonNode found = json(post(WIZARD + "exec-plan/test-cases/search-by-issues", List.of(
			Map.of("id", ISSUE + 5003, "url", url + 3), Map.of("id", "5002"),
			Map.of("id", ISSUE + 5001, "url", "https://gitlab.example.com/acme/webshop/-/issues/1"),
			Map.of("id", ISSUE + 5014))));

		assertEquals(Map.of(testCases.get(0), Set.of(ISSUE + 5003), testCases.get(1), Set.of(ISSUE + 5003, "5002")),
			issueIdsByTestCase(found, project));
	}

	/**
	 * Each POST replaces the plan: {0,1} then {2,1} leaves {1,2} in the campaign, and {2,0} then
	 * {0} leaves {0} in the iteration.
	 */
	@Test
	void testPlansNowHoldExactlyTheChosenTestCasesOfTheirTarget() throws Exception {
		HostProject project = newProject(3);
		List<Long> testCases = project.testCases();
		String campaign = WIZARD + "campaigns/" + project.campaign();
		String iteration = WIZARD + "iterations/" + project.iteration();

		post(campaign + "/test-plan", plan("CAMPAIGN", project.campaign(), testCases.get(0), testCases.get(1)));
		post(campaign + "/test-plan", plan("CAMPAIGN", project.campaign(), testCases.get(2), testCases.get(1)))
			.andExpect(status().isOk());
		// Both plan queries sort by test case id, so the expected lists do not depend on the order
		// the ids were posted in.
		assertEquals(List.of(testCases.get(1), testCases.get(2)), campaignPlan(project.campaign()));

		post(iteration + "/test-plan", plan("ITERATION", project.iteration(), testCases.get(2), testCases.get(0)))
			.andExpect(status().isOk());
		post(iteration + "/test-plan", plan("ITERATION", project.iteration(), testCases.get(0)));
		assertEquals(List.of(testCases.get(0)), iterationPlan(project.iteration()));
	}

	/**
	 * Creates, in one transaction, a project named uniquely with System.nanoTime, its campaign
	 * "Campaign", one iteration "Iteration" and testCaseCount test cases; ids are read right after
	 * each persist.
	 */
	private HostProject newProject(int testCaseCount) {
		return inTransaction(() -> {
			Project project = new Project("Wizard " + System.nanoTime(), false);
			entityManager.persist(project);
			Campaign campaign = new Campaign(project, "Campaign");
			entityManager.persist(campaign);
			Iteration iteration = new Iteration(campaign, "Iteration");
			entityManager.persist(iteration);
			List<Long> testCases = new ArrayList<>();
			IntStream.range(0, testCaseCount).forEach(i -> {
				TestCase testCase = new TestCase(project, "Test case " + i);
				entityManager.persist(testCase);
				testCases.add(testCase.getId());
			});
			return new HostProject(project.getId(), campaign.getId(), iteration.getId(), testCases);
		});
	}

	/** Creates a synchronisation of the perimeter through the configuration API, then has the host run synchronisations. */
	private long synchronise(HostProject project, String perimeter) throws Exception {
		String configuration = WIZARD + "configuration/";
		// The configuration call answers with the new synchronisation, whose id cover later needs
		// to find its requirements.
		long sync = json(post(configuration + "project/" + project.id() + "/sync", Map.of("name", perimeter, "serverId", SERVER_ID,
			"perimeter", perimeter, "synchronisationPath", "GitLab", "syncedRequirementHierarchy", "FLAT"))
			.andExpect(status().isOk())).path("id").asLong();
		// This call names no synchronisation; the host is expected to answer 204 once it has run
		// them.
		post("/host/plugins/" + ObleLixPlugin.PLUGIN_ID + "/synchronisation", null).andExpect(status().isNoContent());
		return sync;
	}

	/** Lets the test case cover the requirement that the synchronisation made from the issue. */
	private void cover(long sync, String issueId, long testCase) {
		// getSingleResult throws unless exactly one requirement version comes from that issue in
		// that synchronisation, so the issue must already be synchronised; issueId is the bare
		// number such as "5003", not the global id.
		inTransaction(() -> {
			RequirementVersion version = entityManager.createQuery("select v from RequirementSyncExtender e"
					+ " join RequirementVersion v on v.requirement = e.requirement"
					+ " where e.remoteSynchronisation.id = :sync and e.remoteReqId = :issueId", RequirementVersion.class)
				.setParameter("sync", sync).setParameter("issueId", issueId).getSingleResult();
			// The test case is loaded by id in the same transaction so the coverage links two
			// managed entities.
			entityManager.persist(new RequirementVersionCoverage(entityManager.find(TestCase.class, testCase), version));
			return null;
		});
	}

	/**
	 * Test case ids planned in the campaign, sorted ascending for comparison.
	 */
	private List<Long> campaignPlan(long campaign) {
		return inTransaction(() -> entityManager.createQuery("select i.testCase.id from CampaignTestPlanItem i"
			+ " where i.campaign.id = :id order by i.testCase.id", Long.class).setParameter("id", campaign).getResultList());
	}

	/**
	 * Same as campaignPlan but for an iteration's plan.
	 */
	private List<Long> iterationPlan(long iteration) {
		return inTransaction(() -> entityManager.createQuery("select i.testCase.id from IterationTestPlanItem i"
			+ " where i.iteration.id = :id order by i.testCase.id", Long.class).setParameter("id", iteration).getResultList());
	}

	private static Map<String, Object> target(String type, long id) {
		return Map.of("type", type, "id", id);
	}

	/**
	 * Body of a test-plan request; the ids keep the order given, e.g. plan("CAMPAIGN", 7, 3L, 1L)
	 * sends target {type CAMPAIGN, id 7} and testCaseIds [3, 1].
	 */
	private static Map<String, Object> plan(String type, long id, Long... testCases) {
		return Map.of("target", target(type, id), "testCaseIds", List.of(testCases));
	}

	/** The exception a call raises through the controller (the host answers none of these itself). */
	private static Throwable failure(Executable call) {
		// MockMvc wraps an exception the controller leaves unhandled in a ServletException, so the
		// cause is what the controller threw.
		return assertThrows(ServletException.class, call).getCause();
	}

	/**
	 * Keys each issue node by its full id text; a repeated id keeps the last node.
	 */
	private static Map<String, JsonNode> byId(JsonNode issues) {
		Map<String, JsonNode> byId = new HashMap<>();
		issues.forEach(issue -> byId.put(issue.path("id").asText(), issue));
		return byId;
	}

	/** "syncedAsFeature featureIsCovered" by numeric issue id. */
	private static Map<Integer, String> flags(Map<String, JsonNode> issues) {
		return issues.values().stream().collect(Collectors.toMap(issue -> Integer.valueOf(issue.path("id").asText().substring(ISSUE.length())),
			issue -> issue.path("syncedAsFeature").asBoolean() + " " + issue.path("featureIsCovered").asBoolean()));
	}

	/** The issue ids listed for each test case of the project found (others come from other tests' projects). */
	private static Map<Long, Set<String>> issueIdsByTestCase(JsonNode testCases, HostProject project) {
		Map<Long, Set<String>> found = new HashMap<>();
		testCases.forEach(testCase -> {
			// Test cases of other projects are skipped, since the search runs over the whole
			// shared database.
			if (project.testCases().contains(testCase.path("id").asLong())) {
				Set<String> issueIds = new HashSet<>();
				testCase.path("issueIds").forEach(id -> issueIds.add(id.asText()));
				found.put(testCase.path("id").asLong(), issueIds);
			}
		});
		return found;
	}
}
