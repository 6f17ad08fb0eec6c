/*
 * Supplies RemoteRequirementFinder instances built from the two sync-extender DAOs that Spring
 * injects through the constructor; each finder receives these same DAO references.
 */
package org.bravibex.tm.plugin.oblelix.service.finder;

import org.springframework.stereotype.Component;
import org.bravibex.tm.service.internal.repository.RequirementSyncExtenderDao;
import org.bravibex.tm.service.internal.repository.SprintRequirementSyncExtenderDao;

/**
 * The explicit bean name replaces Spring's default derived name, so any lookup by name must use
 * this exact string.
 */
@Component("squash.tm.plugin.oblelix.RemoteRequirementFinderFactory")
public class RemoteRequirementFinderFactory {

	private final RequirementSyncExtenderDao requirementSyncExtenderDao;
	private final SprintRequirementSyncExtenderDao sprintRequirementSyncExtenderDao;

	public RemoteRequirementFinderFactory(RequirementSyncExtenderDao requirementSyncExtenderDao, SprintRequirementSyncExtenderDao sprintRequirementSyncExtenderDao) {
		this.requirementSyncExtenderDao = requirementSyncExtenderDao;
		this.sprintRequirementSyncExtenderDao = sprintRequirementSyncExtenderDao;
	}

	/**
	 * Each call builds a new finder; nothing is cached between calls.
	 */
	public RemoteRequirementFinder create() {
		return new RemoteRequirementFinder(requirementSyncExtenderDao, sprintRequirementSyncExtenderDao);
	}
}
