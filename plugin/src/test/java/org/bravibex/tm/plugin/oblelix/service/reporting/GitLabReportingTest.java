/*
 * Checks the plugin's test-status reporting to GitLab: after a run, each synchronised issue gets
 * one note summarising its requirement's test results, optionally with a status label, and later
 * runs edit that note. Tests first call newGitLabProject, which takes a fresh id base from the
 * static counter and serves the sample data plus a project built on it. newSynchronisation then
 * creates a host project and a synchronisation of that project, and the AfterEach hook disables it
 * so later runs do not report into it. Coverage is written through the EntityManager and GitLab
 * state is read back with GraphQL over HTTP. Two tests drive the batch orchestrator and the
 * scheduler directly.
 */
package org.bravibex.tm.plugin.oblelix.service.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.bravibex.tm.domain.campaign.Campaign;
import org.bravibex.tm.domain.campaign.Iteration;
import org.bravibex.tm.domain.campaign.IterationTestPlanItem;
import org.bravibex.tm.domain.execution.ExecutionStatus;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.domain.testcase.RequirementVersionCoverage;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.PluginTestBase;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.repository.PluginRequirementDao;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.GitLabNoteBatchOrchestrator;
import org.bravibex.tm.plugin.oblelix.service.reporting.batch.NoteProcessInfo;
import org.bravibex.tm.plugin.oblelix.service.reporting.scheduling.GitLabReportingScheduler;

/**
 * Test-status reporting: each test serves a GitLab project of its own (issue ids no other test uses) and
 * synchronises it into a project of its own, so that the statistics of its issues are its own.
 */
class GitLabReportingTest extends PluginTestBase {

	/**
	 * Ends with a slash so the project id can be appended directly.
	 */
	private static final String CONFIGURATION = "/backend/plugin/oblelix/configuration/project/";
	/**
	 * Static because JUnit creates a new instance per test method, and the counter must keep
	 * growing so each test gets its own ids.
	 */
	private static long served;

	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private GitLabClientProvider clientProvider;

	@Autowired
	private GitLabNoteBatchOrchestrator orchestrator;

	@Autowired
	private ObsoleteNoteMarker obsoleteNoteMarker;

	@Autowired
	private PluginRequirementDao pluginRequirementDao;

	private long base;
	private ObjectNode data;
	/**
	 * The node added inside data, so addIssue and the test bodies edit data through it before
	 * serve().
	 */
	private ObjectNode gitLabProject;
	private long projectId;
	/**
	 * Stays null in tests that never call newSynchronisation, which the AfterEach hook checks.
	 */
	private Long syncId;

	@AfterEach
	void disableSynchronisation() throws Exception {
		if (syncId != null) {
			post(CONFIGURATION + projectId + "/sync/" + syncId + "/toggle-sync", Map.of("isEnabled", false)).andExpect(status().isOk());
		}
	}

	@Test
	void aRunReportsEachIssueInOneNoteThatTheNextRunUpdates() throws Exception {
		// Two issues, with reporting on and both label switches off.
		newGitLabProject(2);
		newSynchronisation(true, false, false);
		synchronise();

		JsonNode note = onlyReport(1);
		String body = note.path("body").asText();
		// Nothing covers the requirement yet, so the status is not planned and the total is 0.
		assertTrue(body.startsWith("## Test status: not planned"), body);
		assertTrue(body.contains("| **Total** | **0** |"), body);
		assertTrue(body.contains("(http://localhost:8080/requirement-workspace/requirement/"), body);
		assertTrue(body.endsWith("_Reported by ObleLix_"), body);
		// The synchronisation record stores the note id, which is how the next run finds the note
		// to edit.
		assertEquals(note.path("id").asText(), trackedNote(1));
		// Kept to show that covering issue 1 leaves issue 2's note untouched.
		String otherBody = onlyReport(2).path("body").asText();

		// One success and one failure give the status failed, with counts 1 and 1 and a total of
		// 2.
		cover(1, ExecutionStatus.SUCCESS, ExecutionStatus.FAILURE);
		synchronise();

		JsonNode updated = onlyReport(1);
		// Same id, so the run edited the note instead of posting another.
		assertEquals(note.path("id").asText(), updated.path("id").asText());
		body = updated.path("body").asText();
		assertTrue(body.startsWith("## Test status: failed"), body);
		assertTrue(body.contains("| Success | 1 |") && body.contains("| Failure | 1 |") && body.contains("| **Total** | **2** |"), body);
		assertEquals(otherBody, onlyReport(2).path("body").asText());
	}

	@Test
	void aNoteIsFoundAgainBySignatureAndANoteThatCannotBeEditedIsReplacedAndMarkedObsolete() throws Exception {
		newGitLabProject(2);
		// Note id base * 10, attached to the second issue with another author, so it is not a
		// report the plugin wrote.
		String foreignNote = "gid://gitlab/Note/" + base * 10;
		((ObjectNode) gitLabProject.get("issues").get(1)).putArray("notes").addObject()
			.put("id", base * 10).put("body", "Tested by hand.").put("author", "dave");
		serve();
		newSynchronisation(true, false, false);
		synchronise();
		String firstNote = onlyReport(1).path("id").asText();

		// Clearing issue 1's tracked id makes the run find its report again by signature, and
		// pointing issue 2 at the other author's note gives it a note it cannot edit.
		setTrackedNote(1, null);
		setTrackedNote(2, foreignNote);
		// READY reports as not run and SUCCESS as passed.
		cover(1, ExecutionStatus.READY);
		cover(2, ExecutionStatus.SUCCESS);
		synchronise();

		JsonNode updated = onlyReport(1);
		assertEquals(firstNote, updated.path("id").asText());
		assertTrue(updated.path("body").asText().startsWith("## Test status: not run"));
		assertEquals(firstNote, trackedNote(1));

		List<JsonNode> reports = reports(2);
		JsonNode replacement = reports.getLast();
		// Two reports means the old one stays and a replacement is posted, which is then tracked.
		assertEquals(2, reports.size());
		assertTrue(replacement.path("body").asText().startsWith("## Test status: passed"));
		assertEquals(replacement.path("id").asText(), trackedNote(2));
		JsonNode foreign = notes(2).stream().filter(n -> n.path("id").asText().equals(foreignNote)).findFirst().orElseThrow();
		assertEquals("Tested by hand.", foreign.path("body").asText());
		// In the other author's note's discussion there must be a note saying "obsolete" that
		// links to the replacement's URL.
		assertTrue(notes(2).stream().anyMatch(n -> n.path("discussion").path("id").equals(foreign.path("discussion").path("id"))
			&& n.path("body").asText().contains("obsolete") && n.path("body").asText().contains(replacement.path("url").asText())));
	}

	@Test
	void statusLabelsFollowTheStatusWhenEnabledOnTheProjectAndTheSynchronisation() throws Exception {
		newGitLabProject(1);
		newSynchronisation(true, true, true);
		synchronise();

		// With both label switches on, the label is the sync's QA:: prefix plus the status.
		assertEquals(List.of("QA::Not planned"), labels(1));
		String body = onlyReport(1).path("body").asText();
		assertTrue(body.endsWith("_Reported by ObleLix_"), body);

		cover(1, ExecutionStatus.SUCCESS);
		synchronise();

		assertEquals(List.of("QA::Passed"), labels(1));
		assertTrue(onlyReport(1).path("body").asText().startsWith("## Test status: passed"));

		// A second host project synchronising the same GitLab project with labels off and the
		// Old:: prefix; its run must not change the QA:: label.
		Map<String, Object> labelsOff = Map.of("name", "old" + base, "serverId", SERVER_ID, "perimeter", "acme/rep" + base,
			"synchronisationPath", "GitLab/old" + base, "remoteSelectType", "ISSUE", "syncedRequirementHierarchy", "FLAT",
			"statusLabelEnabled", false, "statusLabelPrefix", "Old::");
		long labelsOffProjectId = inTransaction(() -> persist(new Project("Labels off " + base, false)).getId());
		long labelsOffId = json(post(CONFIGURATION + labelsOffProjectId + "/sync", labelsOff).andExpect(status().isOk())).path("id").asLong();
		synchronise();
		// Disabled here because the AfterEach hook only disables syncId.
		post(CONFIGURATION + labelsOffProjectId + "/sync/" + labelsOffId + "/toggle-sync", Map.of("isEnabled", false)).andExpect(status().isOk());

		assertEquals(List.of("QA::Passed"), labels(1));
	}

	@Test
	void reportingAndProjectLabelsOffWriteNothingAndLabelsAloneWriteNoNote() throws Exception {
		newGitLabProject(1);
		// Reporting and project labels off while sync labels are on: the run writes neither a note
		// nor a label.
		newSynchronisation(false, false, true);
		synchronise();

		assertTrue(notes(1).isEmpty());
		assertTrue(labels(1).isEmpty());

		// Turning project labels on is enough for the label, but still no note is written without
		// reporting.
		post(CONFIGURATION + projectId + "/test-reporting/status-label-enabled", Map.of("isEnabled", true)).andExpect(status().isOk());
		synchronise();

		assertTrue(notes(1).isEmpty());
		assertEquals(List.of("QA::Not planned"), labels(1));
	}

	@Test
	void notesGoOutInBatchesAndAnIssueMissingFromGitLabFailsOnlyItsOwnNote() throws Exception {
		// 26 issues because the groups hold 9 + 7 + 6 + 5 = 27 notes, one of them for the missing
		// issue.
		newGitLabProject(26);
		GitLabClient client = clientProvider.getGitLabClient(SERVER_ID);
		String missing = gid(999);
		int next = 1;
		// 9 notes (batches of 8, holding the missing issue, and of 1), then single batches of 7, 6 and 5
		for (int size : new int[] {9, 7, 6, 5}) {
			List<NoteProcessInfo> infos = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				// The fourth info of the group of nine targets base + 999, an issue that is never
				// served.
				String issue = size == 9 && i == 3 ? missing : gid(next++);
				infos.add(NoteProcessInfo.forCreation(Set.of(), issue, "Report of " + issue));
			}
			var result = orchestrator.processNotes(client, infos).batchCreationResult();
			for (int i = 0; i < size; i++) {
				String issue = infos.get(i).issueGlobalId;
				// Only the missing issue's note reports errors.
				assertEquals(issue.equals(missing), !result.getErrors(issue).isEmpty(), issue);
				// In the group of nine only the last info has its new note id checked; all bodies
				// are checked after the loop.
				if (size != 9 || i == 8) {
					assertEquals(onlyNote(issue).path("id").asText(), result.getNewNoteId(issue), issue);
				}
			}
		}
		// next ends at 27, so this covers issues 1 to 26, each with exactly its own body.
		for (int i = 1; i < next; i++) {
			assertEquals("Report of " + gid(i), onlyNote(gid(i)).path("body").asText());
		}
	}

	@Test
	void notesLeftToProcessAreRetriedByTheScheduler() throws Exception {
		newGitLabProject(1);
		List<Runnable> retries = new ArrayList<>();
		// Records each scheduled task instead of running it, so the test can start the retry
		// itself.
		ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler() {
			@Override
			public ScheduledFuture<?> schedule(Runnable task, Instant startTime) {
				retries.add(task);
				return null;
			}
		};
		GitLabReportingScheduler scheduler = new GitLabReportingScheduler(orchestrator, taskScheduler, obsoleteNoteMarker, pluginRequirementDao);
		GitLabClient client = clientProvider.getGitLabClient(SERVER_ID);

		// Only issue 1 is served, so the note for issue 2 is left over and a retry is scheduled.
		scheduler.collectNoteProcessInfos(Map.of(client, Set.of(
			NoteProcessInfo.forCreation(Set.of(), gid(1), "First"), NoteProcessInfo.forCreation(Set.of(), gid(2), "Second"))));
		assertEquals(1, notes(1).size());
		assertEquals(1, retries.size());
		assertTrue(scheduler.isRunning());

		// Serves issue 2 before running the recorded retry.
		addIssue(2);
		serve();
		retries.removeFirst().run();

		// Serving again replaced the GitLab state with data, which never held issue 1's note, so
		// an empty list shows the retry did not post it again.
		assertTrue(notes(1).isEmpty());
		assertEquals("Second", onlyNote(gid(2)).path("body").asText());
		assertTrue(retries.isEmpty());
		// Nothing is left to retry, so the scheduler has stopped.
		assertFalse(scheduler.isRunning());
	}

	/** Serves the sample data plus a project of this test's own, with the status labels (and one of another prefix) and the issues 1 to count. */
	private void newGitLabProject(int count) throws Exception {
		// The first call gives base 901000 and issues 901001 onwards; each test has a range of
		// 1000 ids, so gid(999) stays within it.
		base = 900_000 + 1_000 * ++served;
		data = (ObjectNode) JSON.readTree(SAMPLE_DATA.toFile());
		// withArray returns the existing projects array, and the appended project node is kept for
		// later edits.
		gitLabProject = data.withArray("projects").addObject().put("id", base).put("fullPath", "acme/rep" + base);
		gitLabProject.putArray("labels").add("QA::Not planned").add("QA::Not run").add("QA::In progress").add("QA::Failed").add("QA::Passed")
			.add("Old::Passed");
		gitLabProject.putArray("issues");
		for (int i = 1; i <= count; i++) {
			addIssue(i);
		}
		serve();
	}

	private void addIssue(int number) {
		// The issue's id is base + number and its iid is number; the requirement's key is
		// String.valueOf(base + number), as cover and trackedNote query it.
		gitLabProject.withArray("issues").addObject().put("id", base + number).put("iid", number).put("title", "Issue " + number)
			.put("createdAt", "2026-01-05T10:00:00Z").put("updatedAt", "2026-01-05T10:00:00Z").put("author", "alice");
	}

	private void serve() throws Exception {
		// Replaces all served state, including notes the plugin has posted since the last call.
		GITLAB.replaceData(new ByteArrayInputStream(JSON.writeValueAsBytes(data)));
	}

	/** A project of the host with its reporting settings, and a synchronisation of the GitLab project into it. */
	private void newSynchronisation(boolean reporting, boolean projectLabels, boolean syncLabels) throws Exception {
		projectId = inTransaction(() -> persist(new Project("Reporting " + base, false)).getId());
		// Both project-level switches are set before the synchronisation is created.
		post(CONFIGURATION + projectId + "/test-reporting/enabled", Map.of("isEnabled", reporting)).andExpect(status().isOk());
		post(CONFIGURATION + projectId + "/test-reporting/status-label-enabled", Map.of("isEnabled", projectLabels)).andExpect(status().isOk());
		Map<String, Object> model = Map.of("name", "rep" + base, "serverId", SERVER_ID, "perimeter", "acme/rep" + base,
			"synchronisationPath", "GitLab/rep" + base, "remoteSelectType", "ISSUE", "syncedRequirementHierarchy", "FLAT",
			"statusLabelEnabled", syncLabels, "statusLabelPrefix", "QA::");
		syncId = json(post(CONFIGURATION + projectId + "/sync", model).andExpect(status().isOk())).path("id").asLong();
	}

	private void synchronise() throws Exception {
		post("/host/plugins/" + ObleLixPlugin.PLUGIN_ID + "/synchronisation", null).andExpect(status().isNoContent());
	}

	/** Covers the requirement synchronised from the issue with one test case per status, each planned once. */
	private void cover(int issue, ExecutionStatus... statuses) {
		inTransaction(() -> {
			// getSingleResult throws unless exactly one requirement version belongs to that issue
			// key.
			RequirementVersion version = entityManager.createQuery("select v from RequirementVersion v, RequirementSyncExtender e "
					+ "where v.requirement = e.requirement and e.remoteReqId = :key", RequirementVersion.class)
				.setParameter("key", String.valueOf(base + issue)).getSingleResult();
			Project project = entityManager.find(Project.class, projectId);
			// Each call makes a new campaign and iteration; every status gets its own test case
			// covering the version and one plan item with that status, e.g. cover(1, SUCCESS,
			// FAILURE) makes two of each.
			Iteration iteration = persist(new Iteration(persist(new Campaign(project, "Campaign")), "Iteration"));
			for (ExecutionStatus executionStatus : statuses) {
				TestCase testCase = persist(new TestCase(project, "Test " + executionStatus));
				persist(new RequirementVersionCoverage(testCase, version));
				persist(new IterationTestPlanItem(iteration, testCase)).setExecutionStatus(executionStatus);
			}
			return null;
		});
	}

	private String trackedNote(int issue) {
		// remoteTestingStatusCommentId holds the id of the note the plugin tracks as the issue's
		// report.
		return inTransaction(() -> entityManager.createQuery("select e.remoteTestingStatusCommentId from RequirementSyncExtender e "
			+ "where e.remoteReqId = :key", String.class).setParameter("key", String.valueOf(base + issue)).getSingleResult());
	}

	private void setTrackedNote(int issue, String noteId) {
		inTransaction(() -> entityManager.createQuery("update RequirementSyncExtender e set e.remoteTestingStatusCommentId = :noteId "
			+ "where e.remoteReqId = :key").setParameter("noteId", noteId).setParameter("key", String.valueOf(base + issue)).executeUpdate());
	}

	private <T> T persist(T entity) {
		entityManager.persist(entity);
		return entity;
	}

	private String gid(int issue) {
		return "gid://gitlab/Issue/" + (base + issue);
	}

	/** The issue as the GitLab stand-in holds it, read with a query of this test. */
	private JsonNode issue(String gid) throws Exception {
		// Asks for the issue's label titles and each note's id, URL, body and discussion id, which
		// notes, labels and reports read.
		String query = "{ issue(id: \"%s\") { labels { nodes { title } } notes { nodes { id url body discussion { id } } } } }".formatted(gid);
		HttpRequest request = HttpRequest.newBuilder(URI.create(GITLAB.getUrl() + "/api/graphql"))
			.header("Authorization", "Bearer " + GITLAB.getToken()).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("query", query)))).build();
		try (HttpClient http = HttpClient.newHttpClient()) {
			// path returns a missing node when the issue is absent, so notes and labels then give
			// empty lists.
			return JSON.readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).path("data").path("issue");
		}
	}

	private List<JsonNode> notes(int issue) throws Exception {
		return StreamSupport.stream(issue(gid(issue)).path("notes").path("nodes").spliterator(), false).toList();
	}

	private List<String> labels(int issue) throws Exception {
		return StreamSupport.stream(issue(gid(issue)).path("labels").path("nodes").spliterator(), false)
			.map(label -> label.path("title").asText()).toList();
	}

	private List<JsonNode> reports(int issue) throws Exception {
		// Reports are notes whose body starts with "## ", so the other author's note and the
		// obsolete marker are left out.
		return notes(issue).stream().filter(note -> note.path("body").asText().startsWith("## ")).toList();
	}

	private JsonNode onlyReport(int issue) throws Exception {
		List<JsonNode> reports = reports(issue);
		// The supplier prints the reports only when the count is wrong.
		assertEquals(1, reports.size(), reports::toString);
		return reports.getFirst();
	}

	private JsonNode onlyNote(String gid) throws Exception {
		JsonNode notes = issue(gid).path("notes").path("nodes");
		assertEquals(1, notes.size(), notes::toString);
		return notes.get(0);
	}
}
