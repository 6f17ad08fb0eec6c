/*
 * Tests the handling of GitLab issue webhooks: the controller at WebHookController.MAPPING, the
 * IssueWebhookAsyncWorker and the IssueWebhookServiceImpl queue with its scheduled retries. Before
 * each test the sample GitLab data is reloaded from SAMPLE_DATA, a project hooks/shop with two
 * milestones and three issues is appended, and the whole document is served by GITLAB. Tests then
 * edit issues in data, call serve again so GITLAB answers with the edits, and check the
 * requirement tables through JdbcTemplate. Requirements are read as "name @ folder", where the
 * folder is the milestone title, or the synchronisation name for an issue with no milestone.
 */
package org.bravibex.tm.plugin.oblelix.controller.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.PluginTestBase;
import org.bravibex.tm.plugin.oblelix.concurrency.SynchronisedSectionWrapper;
import org.bravibex.tm.plugin.oblelix.service.webhook.IssueWebhookAsyncWorker;
import org.bravibex.tm.plugin.oblelix.service.webhook.IssueWebhookEventInfo;
import org.bravibex.tm.plugin.oblelix.service.webhook.IssueWebhookServiceImpl;
import org.bravibex.tm.plugin.oblelix.service.webhook.WebhookSecretTokenProvider;

/**
 * GitLab issue webhooks: the controller's rules, the worker's branches and the queue's retries. The
 * issues live in a GitLab project of their own ({@code hooks/shop}, added to the sample data), so that
 * no synchronisation of other tests is concerned by the events.
 */
class IssueWebhookTest extends PluginTestBase {

	/**
	 * Full path of the appended GitLab project; events and synchronisations use it as path and
	 * perimeter.
	 */
	private static final String PROJECT = "hooks/shop";
	/**
	 * GitLab id of the appended project, put in the served data and in the events that should
	 * match it.
	 */
	private static final int GITLAB_PROJECT_ID = 9001;
	/**
	 * Later than the fixed timestamps addIssue gives every issue; tests set it as updatedAt on
	 * each issue they edit.
	 */
	private static final String LATER = "2026-12-10T10:00:00Z";

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private ConfigurableEnvironment environment;
	@Autowired
	private IssueWebhookServiceImpl webhookService;
	@Autowired
	private IssueWebhookAsyncWorker worker;
	@Autowired
	private SynchronisedSectionWrapper synchronisedSectionWrapper;

	/**
	 * The whole served GitLab document, rebuilt before each test; edits reach GITLAB only when
	 * serve is called.
	 */
	private ObjectNode data;

	@BeforeEach
	void serveHooksProject() throws Exception {
		data = (ObjectNode) JSON.readTree(SAMPLE_DATA.toFile());
		// Appended as the last project, which hooksProject depends on.
		ObjectNode project = ((ArrayNode) data.path("projects")).addObject()
			.put("id", GITLAB_PROJECT_ID).put("fullPath", PROJECT);
		project.putArray("labels").add("feature").add("bug");
		ArrayNode milestones = project.putArray("milestones");
		milestones.addObject().put("id", 901).put("title", "Sprint A");
		milestones.addObject().put("id", 902).put("title", "Sprint B");
		project.putArray("issues");
		// Milestones are referenced by id, so 7001 and 7002 fall under "Sprint A" and 7003 has
		// none.
		addIssue(7001, "Wish list", "feature").put("milestone", 901);
		addIssue(7002, "Gift cards", "feature").put("milestone", 901);
		addIssue(7003, "Coupons", "feature");
		serve();
	}

	/**
	 * Clears the thread's Spring Security context so an authentication set during a test does not
	 * carry into the next one.
	 */
	@AfterEach
	void forgetTechnicalUser() {
		SecurityContextHolder.clearContext();
	}

	/**
	 * The hook only queues the event and processing is asynchronous, so the test polls until the
	 * requirement shows both the new title and the "Sprint B" folder.
	 */
	@Test
	void issueHookUpdatesTheRequirementThroughTheQueue() throws Exception {
		long syncId = synchronisedSync(null);
		assertEquals("Wish list @ Sprint A", requirement(syncId, 7001));
		issue(7001).put("title", "Shared wish list").put("milestone", 902).put("updatedAt", LATER);
		serve();

		hook("Issue Hook", event(7001), null).andExpect(status().isOk());

		await(() -> "Shared wish list @ Sprint B".equals(requirement(syncId, 7001)));
	}

	@Test
	void onlyIssueEventsAreQueuedAndOtherTypesAreRefused() throws Exception {
		// An event for an issue that no synchronisation concerns, so its processing changes nothing.
		String harmless = event(999999, 1, 999, "nowhere/none");
		// Waits for events queued by earlier tests to drain, otherwise the hasQueuedEvents checks
		// below could see them.
		await(() -> !webhookService.hasQueuedEvents());

		// A test configuration event is answered 200 but never queued.
		hook("Test Configuration Hook", harmless, null).andExpect(status().isOk());
		assertFalse(webhookService.hasQueuedEvents());
		hook("Push Hook", harmless, null).andExpect(status().isBadRequest())
			.andExpect(jsonPath("$.message").value("Invalid event type 'Push Hook'. The accepted values are "
				+ "'Issue Hook', 'Confidential Issue Hook', 'Test Configuration Hook'."));
		assertFalse(webhookService.hasQueuedEvents());
		// Both issue event types must be queued; the queue is drained again before the next type
		// so each check starts empty.
		for (String type : List.of("Issue Hook", "Confidential Issue Hook")) {
			hook(type, harmless, null).andExpect(status().isOk());
			assertTrue(webhookService.hasQueuedEvents(), type);
			await(() -> !webhookService.hasQueuedEvents());
		}
	}

	/**
	 * Cases with the token "s3cret" set: a correct header or query parameter passes, a wrong or
	 * missing token gets 401, and a wrong header fails even with a correct query token; a blank
	 * setting turns the check off.
	 */
	@Test
	void secretTokenIsCheckedOnlyWhenOneIsSet() throws Exception {
		String test = "Test Configuration Hook";
		String body = event(7001);
		String withQueryToken = WebHookController.MAPPING + "?token=s3cret";
		MapPropertySource settings = new MapPropertySource("webhook-test", new LinkedHashMap<>());
		// Added first so this source takes precedence over any other definition of the property,
		// and removed in finally so later tests run without a token.
		environment.getPropertySources().addFirst(settings);
		try {
			// The property is changed in the live map between requests, so the expected statuses
			// require the token to be read from the environment per request.
			settings.getSource().put(WebhookSecretTokenProvider.SECRET_TOKEN_PROPERTY, "s3cret");
			hook(test, body, "s3cret").andExpect(status().isOk());
			hook(withQueryToken, test, body, null).andExpect(status().isOk());
			hook(test, body, "wrong").andExpect(status().isUnauthorized());
			hook(test, body, null).andExpect(status().isUnauthorized());
			// The header, when present, wins over the query parameter.
			hook(withQueryToken, test, body, "wrong").andExpect(status().isUnauthorized());

			// A value of only whitespace counts as no token: any header is accepted.
			settings.getSource().put(WebhookSecretTokenProvider.SECRET_TOKEN_PROPERTY, " ");
			hook(test, body, "anything").andExpect(status().isOk());
		} finally {
			environment.getPropertySources().remove(settings.getName());
		}
	}

	/**
	 * Calls the worker directly, with a LABEL "feature" filter: 7001 matches and is updated, 7002
	 * carries project id 1001, 7003 a URL ending in 99 instead of its iid 3, 7004 is a new feature
	 * issue and 7005 a bug that the filter excludes.
	 */
	@Test
	void workerUpdatesOrCreatesInPerimeterIssuesOfMatchingProjectAndUrl() throws Exception {
		long syncId = synchronisedSync("feature");
		issue(7001).put("title", "Shared wish list").put("updatedAt", LATER);
		issue(7002).put("title", "Gift vouchers").put("updatedAt", LATER);
		issue(7003).put("title", "Discount codes").put("updatedAt", LATER);
		addIssue(7004, "Loyalty points", "feature");
		addIssue(7005, "Broken basket", "bug");
		serve();
		String url = GITLAB.getUrl() + "/" + PROJECT + "/-/issues/";
		List<IssueWebhookEventInfo> events = List.of(
			new IssueWebhookEventInfo(GITLAB_PROJECT_ID, 7001, PROJECT, url + 1),
			new IssueWebhookEventInfo(1001, 7002, PROJECT, url + 2),
			new IssueWebhookEventInfo(GITLAB_PROJECT_ID, 7003, PROJECT, url + 99),
			new IssueWebhookEventInfo(GITLAB_PROJECT_ID, 7004, PROJECT, url + 4),
			new IssueWebhookEventInfo(GITLAB_PROJECT_ID, 7005, PROJECT, url + 5));
		// Holds the value the worker reports through its transient-failure callback; it must be
		// false here.
		AtomicReference<Boolean> transientFailure = new AtomicReference<>();
		List<IssueWebhookEventInfo> requeued = new ArrayList<>();

		// Runs synchronously on the test thread, so the assertions below need no polling.
		worker.processQueue(events, transientFailure::set, requeued::add);

		assertEquals(false, transientFailure.get());
		assertEquals(List.of(), requeued);
		assertEquals("Shared wish list @ Sprint A", requirement(syncId, 7001));
		// Project id and URL of the event must be the issue's.
		assertEquals("Gift cards @ Sprint A", requirement(syncId, 7002));
		assertEquals("Coupons @ " + syncName(syncId), requirement(syncId, 7003));
		// A new issue of the perimeter is created and counts as in perimeter; one the filters leave out is not.
		assertEquals("Loyalty points @ " + syncName(syncId), requirement(syncId, 7004));
		assertEquals("IN_CURRENT_PERIMETER", jdbc.queryForObject("select remote_requirement_perimeter_status"
			+ " from requirement_sync_extender where remote_synchronisation_id = ? and remote_req_id = '7004'", String.class, syncId));
		// No requirement row exists for 7005, so requirement returns null.
		assertNull(requirement(syncId, 7005));
	}

	/**
	 * Uses its own service over a RecordingScheduler so each scheduled round runs only when the
	 * test asks, and swaps the served token so the worker's GitLab calls fail until the saved
	 * value is put back.
	 */
	@Test
	void eventOnFailingGitLabIsRetriedLaterUpToTheLimit() throws Exception {
		long syncId = synchronisedSync(null);
		RecordingScheduler scheduler = new RecordingScheduler();
		IssueWebhookServiceImpl service = new IssueWebhookServiceImpl(worker, scheduler, synchronisedSectionWrapper);
		IssueWebhookEventInfo event = new IssueWebhookEventInfo(GITLAB_PROJECT_ID, 7001, PROJECT,
			GITLAB.getUrl() + "/" + PROJECT + "/-/issues/1");
		issue(7001).put("title", "Shared wish list").put("updatedAt", LATER);
		String token = data.path("token").asText();
		data.put("token", "another-token");
		serve();

		service.appendToQueue(event);
		// runAll stops at 10 rounds, so retries that never stopped would show as 10 instead of
		// hanging the test.
		assertEquals(6, scheduler.runAll(), "the first round and 5 retries");
		// The first round is scheduled 5 seconds ahead and each of the five retries 60 seconds
		// after the previous round.
		assertEquals(List.of(5L, 60L, 60L, 60L, 60L, 60L), scheduler.delays);
		assertEquals("Wish list @ Sprint A", requirement(syncId, 7001));

		// A retry after GitLab answers again applies the change.
		service.appendToQueue(event);
		// The first round runs while the token is still wrong, so its failure schedules one retry.
		scheduler.runNext();
		data.put("token", token);
		serve();
		// Exactly one round, the retry, runs once the token is restored, and it applies the title
		// change.
		assertEquals(1, scheduler.runAll());
		assertEquals("Shared wish list @ Sprint A", requirement(syncId, 7001));
	}

	/**
	 * Keeps the tasks scheduled, to run them one at a time, and the delays they were scheduled with.
	 */
	private static final class RecordingScheduler extends ThreadPoolTaskScheduler {
		/**
		 * Scheduled tasks in order; runNext takes them from the front.
		 */
		private final List<Runnable> tasks = new ArrayList<>();
		/**
		 * Delay of each scheduled task in whole seconds, in scheduling order.
		 */
		private final List<Long> delays = new ArrayList<>();

		/**
		 * Nothing runs on its own: the task is stored and null returned as the future, so callers
		 * that used the future would fail.
		 */
		@Override
		public ScheduledFuture<?> schedule(Runnable task, Instant startTime) {
			tasks.add(task);
			// Measured from now, so a 60 s delay reads as about 59998 ms and rounds to 60.
			delays.add(Math.round(Duration.between(Instant.now(), startTime).toMillis() / 1000.0));
			return null;
		}

		/**
		 * A task that reschedules itself appends to the list while running, so runAll picks the
		 * retry up.
		 */
		void runNext() {
			tasks.removeFirst().run();
		}

		/**
		 * Runs tasks until none remain or 10 have run, and returns how many ran.
		 */
		int runAll() {
			int rounds = 0;
			while (!tasks.isEmpty() && rounds < 10) {
				runNext();
				rounds++;
			}
			return rounds;
		}
	}

	// ---- helpers

	/**
	 * Creates a MILESTONE synchronisation of the project, with a label filter when one is given, and runs it.
	 */
	private long synchronisedSync(String label) throws Exception {
		// The nanoTime suffix makes the name unique across tests; the name also serves as
		// synchronisationPath.
		String name = "webhook " + System.nanoTime();
		Map<String, Object> form = new LinkedHashMap<>(Map.of("name", name, "serverId", SERVER_ID, "perimeter", PROJECT,
			"synchronisationPath", name, "remoteSelectType", "ISSUE", "syncedRequirementHierarchy", "MILESTONE"));
		// Without a label the synchronisation takes every issue of the project.
		if (label != null) {
			form.put("filterValues", List.of(Map.of("id", "LABEL", "stringValues", List.of(label))));
		}
		long syncId = json(post("/backend/plugin/oblelix/configuration/project/" + PROJECT_ID + "/sync", form)
			.andExpect(status().isOk())).path("id").asLong();
		// Runs the host's synchronisations so the requirements exist before the test continues.
		post("/host/plugins/" + ObleLixPlugin.PLUGIN_ID + "/synchronisation", null).andExpect(status().isNoContent());
		return syncId;
	}

	/**
	 * Expected folder name of an issue with no milestone.
	 */
	private String syncName(long syncId) {
		return jdbc.queryForObject("select name from remote_synchronisation where id = ?", String.class, syncId);
	}

	/**
	 * @return "name @ folder" of the requirement the synchronisation made of the issue, or null when none
	 */
	private String requirement(long syncId, int issueId) {
		// remote_req_id is text, so the issue id is passed as a string; a missing row gives null
		// and only the first of several rows is returned.
		return jdbc.queryForList("select v.name || ' @ ' || f.name from requirement_sync_extender e"
				+ " join requirement r on r.id = e.requirement_id join requirement_version v on v.requirement_id = r.id"
				+ " join requirement_folder f on f.id = r.folder_id where e.remote_synchronisation_id = ? and e.remote_req_id = ?",
			String.class, syncId, String.valueOf(issueId)).stream().findFirst().orElse(null);
	}

	/**
	 * Posts an event as GitLab does: no login, no CSRF token, the secret token in its header when given.
	 */
	private ResultActions hook(String eventType, String body, String token) throws Exception {
		return hook(WebHookController.MAPPING, eventType, body, token);
	}

	/**
	 * Posts the raw body through MockMvc with only the event header and, when a token is given,
	 * the X-Gitlab-Token header.
	 */
	private ResultActions hook(String url, String eventType, String body, String token) throws Exception {
		var request = MockMvcRequestBuilders.post(url).header("X-Gitlab-Event", eventType)
			.contentType(MediaType.APPLICATION_JSON).content(body);
		if (token != null) {
			request.header("X-Gitlab-Token", token);
		}
		return mockMvc.perform(request);
	}

	/**
	 * Derives the iid as addIssue does, e.g. 7001 gives iid 1 and the URL ending "/-/issues/1".
	 */
	private static String event(int issueId) {
		return event(issueId, issueId - 7000, GITLAB_PROJECT_ID, PROJECT);
	}

	/**
	 * @return the body of an issue event, shaped as GitLab's
	 */
	private static String event(int issueId, int iid, int projectId, String path) {
		String projectUrl = GITLAB.getUrl() + "/" + path;
		return """
			{"object_kind": "issue", "event_type": "issue",
			 "project": {"id": %d, "path_with_namespace": "%s", "web_url": "%s"},
			 "object_attributes": {"id": %d, "iid": %d, "project_id": %d, "url": "%s/-/issues/%d", "action": "update"}}"""
			.formatted(projectId, path, projectUrl, issueId, iid, projectId, projectUrl, iid);
	}

	/**
	 * Appends to the hooks project's issues with iid id - 7000 and fixed dates before LATER,
	 * returning the node so callers can add a milestone.
	 */
	private ObjectNode addIssue(int id, String title, String label) {
		ObjectNode issue = ((ArrayNode) hooksProject().path("issues")).addObject().put("id", id).put("iid", id - 7000)
			.put("title", title).put("createdAt", "2026-09-01T10:00:00Z").put("updatedAt", "2026-09-01T10:00:00Z")
			.put("author", "carol");
		issue.putArray("labels").add(label);
		return issue;
	}

	/**
	 * Linear search by id over the hooks project; an unknown id throws IllegalArgumentException.
	 */
	private ObjectNode issue(int id) {
		for (JsonNode issue : hooksProject().path("issues")) {
			if (issue.path("id").asInt() == id) {
				return (ObjectNode) issue;
			}
		}
		throw new IllegalArgumentException("No issue " + id);
	}

	/**
	 * Relies on serveHooksProject having appended the hooks project last.
	 */
	private JsonNode hooksProject() {
		JsonNode projects = data.path("projects");
		return projects.get(projects.size() - 1);
	}

	/**
	 * Replaces all data GITLAB serves with the current document, not just the edited issues.
	 */
	private void serve() throws Exception {
		GITLAB.replaceData(new ByteArrayInputStream(JSON.writeValueAsBytes(data)));
	}

	/**
	 * Polls every 200 ms and fails with "Timed out" once 30 seconds have passed without the
	 * condition holding.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		Instant end = Instant.now().plusSeconds(30);
		while (!condition.getAsBoolean()) {
			assertTrue(Instant.now().isBefore(end), "Timed out");
			Thread.sleep(200);
		}
	}
}
