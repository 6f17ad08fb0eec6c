/* Stand-in for the test-management host: the little data the host starts with. */
package org.bravibex.tm.host;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.campaign.Campaign;
import org.bravibex.tm.domain.campaign.Iteration;
import org.bravibex.tm.domain.campaign.IterationTestPlanItem;
import org.bravibex.tm.domain.campaign.SprintGroup;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.testcase.TestCase;

/**
 * On an empty database, creates a project and a template project, a GitLab server, a campaign with an
 * iteration, a sprint group and three test cases planned in the iteration. On every start, sets the GitLab
 * server's URL and token from the settings {@code tm.host.gitlab.url} and {@code tm.host.gitlab.token}.
 */
@Component
public class DataSeeder implements ApplicationRunner {

	public static final String PROJECT = "ObleLix project";
	public static final String TEMPLATE = "ObleLix template";
	public static final String GITLAB = "GitLab";

	private static final Logger LOGGER = LoggerFactory.getLogger(DataSeeder.class);

	private final String gitLabUrl;
	private final String gitLabToken;

	@PersistenceContext
	private EntityManager entityManager;

	public DataSeeder(@Value("${tm.host.gitlab.url}") String gitLabUrl, @Value("${tm.host.gitlab.token}") String gitLabToken) {
		this.gitLabUrl = gitLabUrl;
		this.gitLabToken = gitLabToken;
	}

	@Override
	@Transactional
	public void run(ApplicationArguments args) {
		if (entityManager.createQuery("select count(p) from Project p", Long.class).getSingleResult() == 0) {
			seed();
		}
		for (BugTracker gitLab : entityManager.createQuery("select b from BugTracker b where b.name = :name", BugTracker.class)
			.setParameter("name", GITLAB).getResultList()) {
			gitLab.setUrl(gitLabUrl);
			gitLab.setToken(gitLabToken);
			LOGGER.info("GitLab server {} (id {}) at {}", GITLAB, gitLab.getId(), gitLabUrl);
		}
	}

	private void seed() {
		Project project = persist(new Project(PROJECT, false));
		persist(new Project(TEMPLATE, true));
		persist(new BugTracker(GITLAB, "gitlab", gitLabUrl, gitLabToken));
		Campaign campaign = persist(new Campaign(project, "Campaign 1"));
		Iteration iteration = persist(new Iteration(campaign, "Iteration 1"));
		persist(new SprintGroup(project, "Sprints"));
		for (int i = 1; i <= 3; i++) {
			persist(new IterationTestPlanItem(iteration, persist(new TestCase(project, "Test case " + i))));
		}
		LOGGER.info("Seeded project '{}' (id {}) and template '{}'", PROJECT, project.getId(), TEMPLATE);
	}

	private <T> T persist(T entity) {
		entityManager.persist(entity);
		return entity;
	}
}
