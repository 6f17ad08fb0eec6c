/* Stand-in for the test-management host: the testing statistics of synchronised requirements, from the JPA store. */
package org.bravibex.tm.service.internal.statistics;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.execution.ExecutionStatus;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatisticsDictionary;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatusService;

/**
 * For each requirement synchronised by a synchronisation of the plug-in (its {@code kind}), counts the
 * iteration test plan items of the test cases that cover any version of the requirement, by execution
 * status, under the extender's (server id, remote key).
 */
@Service
@Transactional
public class RemoteTestingStatusServiceImpl implements RemoteTestingStatusService {

	private static final String REQUIREMENTS = "select e.server.id, e.remoteReqId, e.requirement.id "
		+ "from RequirementSyncExtender e where e.remoteSynchronisation.kind = :pluginId";

	private static final String STATUSES = "select e.server.id, e.remoteReqId, item.executionStatus "
		+ "from RequirementSyncExtender e join RequirementVersion v on v.requirement = e.requirement "
		+ "join RequirementVersionCoverage c on c.requirementVersion = v "
		+ "join IterationTestPlanItem item on item.testCase = c.testCase "
		+ "where e.remoteSynchronisation.kind = :pluginId";

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public RemoteRequirementStatisticsDictionary getRemoteRequirementStatisticsDictionary(String pluginId) {
		RemoteRequirementStatisticsDictionary dictionary = new RemoteRequirementStatisticsDictionary();
		for (Object[] row : entityManager.createQuery(REQUIREMENTS, Object[].class).setParameter("pluginId", pluginId).getResultList()) {
			dictionary.addRequirement((Long) row[0], (String) row[1], (Long) row[2]);
		}
		for (Object[] row : entityManager.createQuery(STATUSES, Object[].class).setParameter("pluginId", pluginId).getResultList()) {
			ExecutionStatus status = row[2] == null ? ExecutionStatus.READY : (ExecutionStatus) row[2];
			dictionary.addExecutionStatus((Long) row[0], (String) row[1], status);
		}
		return dictionary;
	}
}
