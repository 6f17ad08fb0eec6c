package org.bravibex.tm.plugin.oblelix.repository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RequirementFolderSyncExtender;
import org.bravibex.tm.domain.requirement.RequirementFolderSyncExtenderType;
import org.bravibex.tm.plugin.oblelix.controller.dto.RequirementFolderSyncExtenderDto;

/**
 * Reads the requirement folder extenders that SynchronizedFolderService records: the root (TARGET)
 * folder of a synchronisation and its sprint (SPRINT) folders, one per GitLab iteration or
 * milestone.
 */
@Repository("squash.tm.plugin.oblelix.GitLabFolderSyncExtenderDao")
@Transactional(readOnly = true)
public class GitLabFolderSyncExtenderDao {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * @return the root folder extender of the synchronisation, or null when none was recorded yet
	 */
	public RequirementFolderSyncExtenderDto findRootReqFolderByRemoteSynchronisationId(Long remoteSynchronisationId) {
		// Several TARGET extenders may exist for one synchronisation. Ordering by id lets toDto
		// pick the oldest one that still has a folder.
		List<RequirementFolderSyncExtender> extenders = entityManager.createQuery(
				"select e from RequirementFolderSyncExtender e where e.remoteSynchronisation.id = :syncId and e.type = :type order by e.id",
				RequirementFolderSyncExtender.class)
			.setParameter("syncId", remoteSynchronisationId)
			.setParameter("type", RequirementFolderSyncExtenderType.TARGET)
			.getResultList();
		return toDto(extenders);
	}

	/**
	 * @param remoteSprintId the last segment of the GitLab iteration or milestone global id
	 * @return the sprint folder extender of the synchronisation for that iteration or milestone, or
	 * null when none was recorded yet
	 */
	public RequirementFolderSyncExtenderDto findSprintReqFolderByRemoteSyncIdAndRemoteSprintId(Long remoteSynchronisationId, String remoteSprintId) {
		// remoteFolderId is compared as a string, so remoteSprintId must be the bare last segment
		// (for example "12"), not the full global id.
		List<RequirementFolderSyncExtender> extenders = entityManager.createQuery(
				"select e from RequirementFolderSyncExtender e where e.remoteSynchronisation.id = :syncId and e.type = :type and e.remoteFolderId = :remoteId order by e.id",
				RequirementFolderSyncExtender.class)
			.setParameter("syncId", remoteSynchronisationId)
			.setParameter("type", RequirementFolderSyncExtenderType.SPRINT)
			.setParameter("remoteId", remoteSprintId)
			.getResultList();
		return toDto(extenders);
	}

	/**
	 * Maps the first extender (the oldest) to its DTO; an extender whose folder was deleted counts
	 * as absent.
	 */
	private static RequirementFolderSyncExtenderDto toDto(List<RequirementFolderSyncExtender> extenders) {
		// The filter runs before findFirst, so an older extender with a deleted folder is skipped
		// in favour of a newer one that still has a folder.
		return extenders.stream()
			.filter(extender -> extender.getRequirementFolder() != null)
			.findFirst()
			.map(extender -> {
				RequirementFolderSyncExtenderDto dto = new RequirementFolderSyncExtenderDto();
				dto.setId(extender.getId());
				// Both queries match on remoteSynchronisation.id, so every extender mapped here
				// has a synchronisation.
				dto.setRemoteSynchronisationId(extender.getRemoteSynchronisation().getId());
				dto.setRequirementFolderId(extender.getRequirementFolder().getId());
				return dto;
			})
			.orElse(null);
	}
}
