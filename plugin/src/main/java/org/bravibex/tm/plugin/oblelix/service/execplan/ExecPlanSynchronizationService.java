package org.bravibex.tm.plugin.oblelix.service.execplan;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.EntityReference;
import org.bravibex.tm.domain.EntityType;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.campaign.Campaign;
import org.bravibex.tm.domain.campaign.CampaignTestPlanItem;
import org.bravibex.tm.domain.campaign.Iteration;
import org.bravibex.tm.domain.campaign.IterationTestPlanItem;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.controller.execPlan.IssueRequestModel;
import org.bravibex.tm.plugin.oblelix.controller.execPlan.IterationFormMetadata;
import org.bravibex.tm.plugin.oblelix.domain.ExecPlanSpecification;
import org.bravibex.tm.plugin.oblelix.domain.GitLabEntityHelper;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;
import org.bravibex.tm.plugin.oblelix.domain.execplan.ExecplanGitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.execplan.ExecplanTestCase;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClient;
import org.bravibex.tm.plugin.oblelix.graphql.client.GitLabClientProvider;
import org.bravibex.tm.plugin.oblelix.service.GitLabPerimeterService;

/**
 * Backs the execution-plan wizard of the campaign workspace: it finds GitLab issues in a
 * perimeter, the test cases that cover the requirements synchronised from them, and turns the
 * chosen test cases into the test plan of a campaign or iteration (possibly a new one).
 */
@Service
@Transactional
public class ExecPlanSynchronizationService {

	private static final String ISSUE_GLOBAL_ID_PREFIX = "gid://gitlab/Issue/";

	/** Keys of the issues synchronised as requirements of the project, from the server. */
	private static final String SYNCED_KEYS_QUERY = "select distinct e.remoteReqId from RequirementSyncExtender e"
			+ " where e.server.id = :serverId and e.remoteSynchronisation.project.id = :projectId"
			+ " and e.remoteReqId in :keys";

	/** Among them, the keys whose requirement has a version covered by a test case. */
	private static final String COVERED_KEYS_QUERY = "select distinct e.remoteReqId from RequirementSyncExtender e"
			+ " join RequirementVersion v on v.requirement = e.requirement"
			+ " join RequirementVersionCoverage c on c.requirementVersion = v"
			+ " where e.server.id = :serverId and e.remoteSynchronisation.project.id = :projectId"
			+ " and e.remoteReqId in :keys";

	/** Keys of the issues planned as sprint tickets by synchronisations of the project, from the server. */
	private static final String SPRINT_KEYS_QUERY = "select distinct e.remoteReqId from SprintRequirementSyncExtender e"
			+ " where e.remoteSynchronisation.server.id = :serverId"
			+ " and e.remoteSynchronisation.project.id = :projectId and e.remoteReqId in :keys";

	/** Test cases covering a version of a requirement synchronised from the keys, with the key and issue URL. */
	private static final String COVERING_TEST_CASES_QUERY = "select c.testCase, e.remoteReqId, e.remoteUrl"
			+ " from RequirementSyncExtender e"
			+ " join RequirementVersion v on v.requirement = e.requirement"
			+ " join RequirementVersionCoverage c on c.requirementVersion = v"
			+ " where e.remoteReqId in :keys order by e.id, c.id";

	private final GitLabClientProvider gitLabClientProvider;

	private final GitLabPerimeterService gitLabPerimeterService;

	@PersistenceContext
	private EntityManager entityManager;

	public ExecPlanSynchronizationService(GitLabClientProvider gitLabClientProvider,
			GitLabPerimeterService gitLabPerimeterService) {
		this.gitLabClientProvider = gitLabClientProvider;
		this.gitLabPerimeterService = gitLabPerimeterService;
	}

	/**
	 * Describes the selected campaign or iteration, with the id of its project.
	 *
	 * @throws IllegalArgumentException when the reference is neither a campaign nor an iteration,
	 * or when no such entity exists
	 */
	@Transactional(readOnly = true)
	public SelectedNode createSelectedNode(EntityReference reference) {
		if (reference.getType() == EntityType.CAMPAIGN) {
			Campaign campaign = find(Campaign.class, reference.getId());
			return new SelectedNode("campaign", campaign.getId(), campaign.getName(), campaign.getProject().getId());
		}
		if (reference.getType() == EntityType.ITERATION) {
			Iteration iteration = find(Iteration.class, reference.getId());
			// An iteration's project is reached through its campaign.
			return new SelectedNode("iteration", iteration.getId(), iteration.getName(),
					iteration.getCampaign().getProject().getId());
		}
		throw new IllegalArgumentException("The wizard targets a campaign or an iteration, not " + reference.getType());
	}

	/**
	 * @return whether the plug-in is enabled on the project, that is, the project has a synchronisation of it
	 */
	@Transactional(readOnly = true)
	public boolean isWizardEnabledOnProject(long projectId) {
		return !findProjectSynchronisations(projectId).isEmpty();
	}

	/**
	 * @return the servers used by at least one synchronisation of this plug-in, sorted by name
	 */
	@Transactional(readOnly = true)
	public List<BugTracker> findAllSyncedGitLabServers() {
		// Servers are sorted in memory with null names last, so a server without a name goes after
		// the others instead of failing the comparator.
		return entityManager.createQuery(
						"select distinct s.server from RemoteSynchronisation s where s.kind = :kind", BugTracker.class)
				.setParameter("kind", ObleLixPlugin.PLUGIN_ID)
				.getResultList().stream()
				.sorted(Comparator.comparing(BugTracker::getName, Comparator.nullsLast(Comparator.naturalOrder())))
				.toList();
	}

	/**
	 * @return the GitLab perimeters (project or group full paths) of the project's synchronisations
	 */
	@Transactional(readOnly = true)
	public Set<String> getExistingPerimetersByProjectId(Long projectId) {
		// The TreeSet sorts the perimeters and merges those shared by several synchronisations.
		return findProjectSynchronisations(projectId).stream()
				.map(GitLabRemoteSynchronisation::getPerimeter)
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Fetches the issues of a GitLab project or group, narrowed by the optional filters, and flags
	 * those from which a requirement of the given project is synchronised (synced as feature), those
	 * planned as sprint tickets in a sprint of the project (synced as issue) and those whose
	 * synchronised requirement is covered by at least one test case.
	 *
	 * @throws org.bravibex.tm.plugin.oblelix.exception.InvalidGitLabPerimeterException when the
	 * perimeter is neither a project nor a group
	 */
	@Transactional(readOnly = true)
	public List<ExecplanGitLabIssue> getGitLabIssuesInPerimeter(IssueRequestModel request) {
		GitLabClient client = gitLabClientProvider.getGitLabClient(request.getServerId());
		GitLabRemoteSynchronisation query = buildIssueQuery(request);
		// Any answer other than PROJECT is queried as a group.
		PerimeterType perimeterType = gitLabPerimeterService.getPerimeterType(client, request.getPerimeter());
		List<GitLabIssue> issues = PerimeterType.PROJECT.equals(perimeterType)
				? client.getProjectClient().getProjectIssues(query).issues()
				: client.getGroupClient().getIssues(query).issues();

		// Keys are collected once, so each flag costs a single query with an IN list rather than
		// one query per issue.
		Set<String> keys = issues.stream().map(GitLabEntityHelper::getKey).collect(Collectors.toSet());
		// With no issues or no project id, the lookups return empty sets without querying, and
		// every flag stays false.
		Set<String> syncedKeys = findProjectKeys(SYNCED_KEYS_QUERY, request, keys);
		// The covered query adds inner joins to the synced query's filters, so a covered key is
		// always a synced key too.
		Set<String> coveredKeys = findProjectKeys(COVERED_KEYS_QUERY, request, keys);
		Set<String> sprintKeys = findProjectKeys(SPRINT_KEYS_QUERY, request, keys);

		List<ExecplanGitLabIssue> result = new ArrayList<>();
		for (GitLabIssue issue : issues) {
			String key = GitLabEntityHelper.getKey(issue);
			ExecplanGitLabIssue execplanIssue = new ExecplanGitLabIssue(issue.getGlobalId(), issue.getReference(),
					issue.getWebUrl(), issue.getTitle(), issue.getLabels(), issue.getAssignees());
			execplanIssue.setSyncedAsFeature(syncedKeys.contains(key));
			execplanIssue.setSyncedAsIssue(sprintKeys.contains(key));
			execplanIssue.setFeatureIsCovered(coveredKeys.contains(key));
			result.add(execplanIssue);
		}
		return result;
	}

	/**
	 * Finds the test cases that cover a version of a requirement synchronised from one of the given
	 * issues. An issue is identified by the numeric part of its id and, when given, by its URL (the
	 * same numeric id may exist on another GitLab server).
	 *
	 * @return the test cases, each with the ids of the given issues it covers, in the order met
	 */
	@Transactional(readOnly = true)
	public List<ExecplanTestCase> findCandidateTestCasesForIssues(List<ExecplanGitLabIssue> issues) {
		// Given issues from different servers may share a key, so each key lists all of them.
		// Issues without an id are left out.
		Map<String, List<ExecplanGitLabIssue>> issuesByKey = new HashMap<>();
		for (ExecplanGitLabIssue issue : issues) {
			if (issue.getId() != null) {
				issuesByKey.computeIfAbsent(toKey(issue.getId()), k -> new ArrayList<>()).add(issue);
			}
		}
		// Returning here avoids running the query with an empty IN list.
		if (issuesByKey.isEmpty()) {
			return List.of();
		}
		List<Object[]> rows = entityManager.createQuery(COVERING_TEST_CASES_QUERY, Object[].class)
				.setParameter("keys", issuesByKey.keySet())
				.getResultList();

		// Test cases keep the order first met in the rows, which are sorted by extender id and
		// then coverage id. The sets drop an issue id met again through another requirement
		// version.
		Map<TestCase, Set<String>> issueIdsByTestCase = new LinkedHashMap<>();
		for (Object[] row : rows) {
			TestCase testCase = (TestCase) row[0];
			String remoteUrl = (String) row[2];
			// The map always holds the row's key, because the query only returns keys from its key
			// set.
			for (ExecplanGitLabIssue issue : issuesByKey.get((String) row[1])) {
				// An issue without a URL accepts rows from any server. An issue with a URL accepts
				// only rows whose remoteUrl is exactly equal to it.
				if (issue.getUrl() == null || issue.getUrl().equals(remoteUrl)) {
					issueIdsByTestCase.computeIfAbsent(testCase, k -> new LinkedHashSet<>()).add(issue.getId());
				}
			}
		}
		return issueIdsByTestCase.entrySet().stream()
				.map(entry -> new ExecplanTestCase(entry.getKey().getId(), entry.getKey().getName(),
						new ArrayList<>(entry.getValue())))
				.toList();
	}

	/**
	 * @throws IllegalArgumentException when the campaign does not exist
	 */
	@Transactional(readOnly = true)
	public IterationFormMetadata findIterationMetadataForCampaign(long campaignId) {
		Campaign campaign = find(Campaign.class, campaignId);
		return new IterationFormMetadata(campaign.getId(), campaign.getName(), findIterationNames(campaign));
	}

	/**
	 * Replaces the test plan of the target campaign by the specified test cases: items of test
	 * cases no longer wanted are removed, the others are kept, and missing ones are appended in the
	 * specified order.
	 *
	 * @throws IllegalArgumentException when the target campaign or a test case does not exist
	 */
	public void updateCampaignTestPlan(ExecPlanSpecification specification) {
		Campaign campaign = find(Campaign.class, specification.getTarget().getId());
		List<CampaignTestPlanItem> items = entityManager.createQuery(
						"select item from CampaignTestPlanItem item where item.campaign = :campaign order by item.id",
						CampaignTestPlanItem.class)
				.setParameter("campaign", campaign)
				.getResultList();
		// Test cases are resolved before replaceTestPlan runs, so an unknown id throws before any
		// item is removed.
		replaceTestPlan(items, CampaignTestPlanItem::getTestCase, findTestCases(specification.getTestCaseIds()),
				testCase -> new CampaignTestPlanItem(campaign, testCase));
	}

	/**
	 * Replaces the test plan of the target iteration by the specified test cases, like
	 * {@link #updateCampaignTestPlan(ExecPlanSpecification)}.
	 *
	 * @throws IllegalArgumentException when the target iteration or a test case does not exist
	 */
	public void updateIterationTestPlan(ExecPlanSpecification specification) {
		Iteration iteration = find(Iteration.class, specification.getTarget().getId());
		replaceIterationTestPlan(iteration, findTestCases(specification.getTestCaseIds()));
	}

	/**
	 * Creates, in the target campaign, an iteration with the specified name and test cases.
	 *
	 * @return the new iteration, persisted
	 * @throws IllegalArgumentException when the target campaign or a test case does not exist
	 */
	public Iteration createIteration(ExecPlanSpecification specification) {
		Campaign campaign = find(Campaign.class, specification.getTarget().getId());
		// A null name becomes an empty one, and surrounding whitespace is dropped.
		String name = StringUtils.trimToEmpty(specification.getIterationName());
		// Test cases are resolved before the iteration is persisted, so an unknown id fails before
		// anything is written.
		List<TestCase> testCases = findTestCases(specification.getTestCaseIds());
		Iteration iteration = new Iteration(campaign, name);
		entityManager.persist(iteration);
		// The new iteration has no items yet, so every wanted test case gets one, in the specified
		// order.
		replaceIterationTestPlan(iteration, testCases);
		// Flushing writes the inserts now, so database errors surface inside this call rather than
		// at commit.
		entityManager.flush();
		return iteration;
	}

	private void replaceIterationTestPlan(Iteration iteration, List<TestCase> testCases) {
		List<IterationTestPlanItem> items = entityManager.createQuery(
						"select item from IterationTestPlanItem item where item.iteration = :iteration order by item.id",
						IterationTestPlanItem.class)
				.setParameter("iteration", iteration)
				.getResultList();
		replaceTestPlan(items, IterationTestPlanItem::getTestCase, testCases,
				testCase -> new IterationTestPlanItem(iteration, testCase));
	}

	/**
	 * Removes the items whose test case is not wanted, keeps the others and persists a new item for
	 * each wanted test case that has none yet.
	 */
	private <I> void replaceTestPlan(List<I> items, Function<I, TestCase> testCaseOf, List<TestCase> testCases,
			Function<TestCase, I> newItem) {
		// wanted is used only for lookups. present collects the test cases that already have an
		// item.
		Set<TestCase> wanted = new HashSet<>(testCases);
		Set<TestCase> present = new HashSet<>();
		for (I item : items) {
			// Every item of a wanted test case is kept, so existing duplicates stay.
			if (wanted.contains(testCaseOf.apply(item))) {
				present.add(testCaseOf.apply(item));
			} else {
				entityManager.remove(item);
			}
		}
		// present::add is false for a test case that already has an item or repeats in the list,
		// so each test case gets at most one new item. For example, with items for A and B and
		// wanted [B, C], A's item is removed, B's is kept and one item is added for C.
		testCases.stream().filter(present::add).forEach(testCase -> entityManager.persist(newItem.apply(testCase)));
	}

	private List<String> findIterationNames(Campaign campaign) {
		return entityManager.createQuery(
						"select i.name from Iteration i where i.campaign = :campaign order by i.id", String.class)
				.setParameter("campaign", campaign)
				.getResultList();
	}

	private Set<String> findProjectKeys(String jpql, IssueRequestModel request, Set<String> keys) {
		// With no issue keys or no project id nothing can match, so no query is run.
		if (keys.isEmpty() || request.getProjectId() == null) {
			return Set.of();
		}
		return new HashSet<>(entityManager.createQuery(jpql, String.class)
				.setParameter("serverId", request.getServerId())
				.setParameter("projectId", request.getProjectId())
				.setParameter("keys", keys)
				.getResultList());
	}

	private GitLabRemoteSynchronisation buildIssueQuery(IssueRequestModel request) {
		// This synchronisation is never persisted here. It only carries the perimeter and filters
		// to the GitLab client.
		GitLabRemoteSynchronisation query = new GitLabRemoteSynchronisation(new RemoteSynchronisation());
		try {
			query.setPerimeter(request.getPerimeter());
			// Null filter values mean no filter. The setters declare IOException, which is
			// rethrown unchecked.
			query.setFilterValues(request.getFilterValues() == null ? List.of() : request.getFilterValues());
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return query;
	}

	private List<RemoteSynchronisation> findProjectSynchronisations(Long projectId) {
		return entityManager.createQuery(
						"select s from RemoteSynchronisation s where s.project.id = :projectId and s.kind = :kind",
						RemoteSynchronisation.class)
				.setParameter("projectId", projectId)
				.setParameter("kind", ObleLixPlugin.PLUGIN_ID)
				.getResultList();
	}


	/**
	 * An id without the prefix is taken to be a key already.
	 */
	private static String toKey(String issueId) {
		return issueId.startsWith(ISSUE_GLOBAL_ID_PREFIX) ? issueId.substring(ISSUE_GLOBAL_ID_PREFIX.length()) : issueId;
	}

	private <T> T find(Class<T> type, Long id) {
		// A null id gets the same exception as a missing entity instead of reaching
		// EntityManager.find.
		T entity = id == null ? null : entityManager.find(type, id);
		if (entity == null) {
			throw new IllegalArgumentException("No %s with id %s".formatted(type.getSimpleName(), id));
		}
		return entity;
	}

	/**
	 * @return the test cases of the given ids, in that order and without repetition
	 */
	private List<TestCase> findTestCases(Collection<Long> ids) {
		// A null id list yields no test cases, which empties the whole test plan when passed to
		// replaceTestPlan.
		if (ids == null) {
			return List.of();
		}
		List<TestCase> testCases = new ArrayList<>();
		// Repeated ids keep their first position. For example, [3, 1, 3] loads test cases 3 then
		// 1.
		for (Long id : new LinkedHashSet<>(ids)) {
			testCases.add(find(TestCase.class, id));
		}
		return testCases;
	}
}
