package org.bravibex.tm.plugin.oblelix.repository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.requirement.RemoteRequirementPerimeterStatus;
import org.bravibex.tm.domain.requirement.RequirementSyncExtender;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;

/**
 * Queries over the host's synchronisations and requirement extenders that belong to this plug-in
 * (synchronisations whose kind is the plug-in id). Reads run in a read-only transaction, or in
 * the caller's; writes in a read-write one.
 */
@Repository("squash.tm.plugin.oblelix.PluginRequirementDao")
@Transactional(readOnly = true)
public class PluginRequirementDao {

	/**
	 * The remote key of a requirement synchronised by a synchronisation, with the id of the GitLab
	 * note that reports its test status (null when none is tracked yet).
	 */
	public record SynchronizedRequirementInfo(String remoteReqId, String remoteTestingStatusCommentId) {
	}

	/**
	 * An enabled synchronisation of this plug-in with its raw options JSON.
	 */
	public record ActiveSyncOptions(Long remoteSynchronisationId, String remoteSynchronisationOptions) {
	}

	/**
	 * A synchronisation that synchronises a given issue, with the perimeter status of the
	 * requirement it made of it (a RemoteRequirementPerimeterStatus name, or null).
	 */
	public static final class ParentSynchronisation {
		/**
		 * These fields are public and final with no accessors, so a ParentSynchronisation cannot
		 * change after it is built.
		 */
		public final Long remoteSynchronisationId;
		public final String remoteReqPerimeterStatus;

		public ParentSynchronisation(Long remoteSynchronisationId, String remoteReqPerimeterStatus) {
			this.remoteSynchronisationId = remoteSynchronisationId;
			this.remoteReqPerimeterStatus = remoteReqPerimeterStatus;
		}
	}

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * @return the requirements synchronised by the synchronisation, as remote key and tracked note
	 */
	public List<SynchronizedRequirementInfo> findSynchronizedRequirementInfosBySynchronisationId(Long remoteSynchronisationId) {
		// Rows come in extender id order. The note id column may be null, meaning no note is
		// tracked yet.
		return entityManager.createQuery(
				"select e.remoteReqId, e.remoteTestingStatusCommentId from RequirementSyncExtender e "
					+ "where e.remoteSynchronisation.id = :syncId order by e.id", Object[].class)
			.setParameter("syncId", remoteSynchronisationId)
			.getResultList()
			.stream()
			.map(row -> new SynchronizedRequirementInfo((String) row[0], (String) row[1]))
			.toList();
	}

	/**
	 * @return the enabled synchronisations of this plug-in on the server that synchronise the issue
	 * with that remote key, each once, oldest first
	 */
	public List<ActiveSyncOptions> findActiveSyncOptionsByRemoteKey(Long serverId, String remoteKey) {
		// The join yields one row per matching extender, so a synchronisation repeats when several
		// of its extenders carry this remote key.
		List<Object[]> rows = entityManager.createQuery(
				"select rs.id, rs.options from RequirementSyncExtender e join e.remoteSynchronisation rs "
					+ "where e.remoteReqId = :remoteKey and rs.server.id = :serverId and rs.kind = :kind "
					+ "and rs.synchronisationEnable = true order by rs.id", Object[].class)
			.setParameter("remoteKey", remoteKey)
			.setParameter("serverId", serverId)
			.setParameter("kind", ObleLixPlugin.PLUGIN_ID)
			.getResultList();
		// putIfAbsent keeps the first row per synchronisation, and LinkedHashMap keeps rs.id
		// order. For example, rows (3, a), (3, a), (7, b) give [3, 7].
		Map<Long, ActiveSyncOptions> optionsBySyncId = new LinkedHashMap<>();
		rows.forEach(row -> optionsBySyncId.putIfAbsent((Long) row[0], new ActiveSyncOptions((Long) row[0], (String) row[1])));
		// The returned list is unmodifiable.
		return List.copyOf(optionsBySyncId.values());
	}

	/**
	 * Records, on the extenders of the given requirements, the GitLab note that now reports their
	 * test status. Runs in its own read-write transaction when the caller has none.
	 */
	@Transactional
	public void updateTrackedNoteId(Set<Long> requirementIds, String noteGlobalId) {
		// An empty set has nothing to update, and returning here also avoids sending an empty IN
		// list.
		if (requirementIds.isEmpty()) {
			return;
		}
		// This bulk update bypasses the persistence context, so extenders already loaded keep the
		// old note id until refreshed. It touches the extenders of every synchronisation of these
		// requirements.
		entityManager.createQuery(
				"update RequirementSyncExtender e set e.remoteTestingStatusCommentId = :noteId "
					+ "where e.requirement.id in :requirementIds")
			.setParameter("noteId", noteGlobalId)
			.setParameter("requirementIds", requirementIds)
			.executeUpdate();
	}

	/**
	 * @return the ids of the enabled synchronisations of this plug-in
	 */
	public List<Long> findActiveGitLabRemoteSyncIds() {
		return entityManager.createQuery(
				"select rs.id from RemoteSynchronisation rs where rs.kind = :kind and rs.synchronisationEnable = true order by rs.id",
				Long.class)
			.setParameter("kind", ObleLixPlugin.PLUGIN_ID)
			.getResultList();
	}

	/**
	 * @param issueId the GitLab id of an issue (the number of its global id), which is the remote
	 *                key of the requirements synchronised from it
	 * @return the synchronisations of this plug-in that synchronise the issue
	 */
	public List<ParentSynchronisation> findParentSynchronisations(int issueId) {
		// Unlike findActiveSyncOptionsByRemoteKey, disabled synchronisations are included here.
		// The perimeter status is turned into its enum name, or left null.
		return entityManager.createQuery(
				"select e.remoteSynchronisation.id, e.remoteRequirementPerimeterStatus from RequirementSyncExtender e "
					+ "where e.remoteReqId = :remoteKey and e.remoteSynchronisation.kind = :kind order by e.id", Object[].class)
			.setParameter("remoteKey", String.valueOf(issueId))
			.setParameter("kind", ObleLixPlugin.PLUGIN_ID)
			.getResultList()
			.stream()
			.map(row -> new ParentSynchronisation((Long) row[0],
				row[1] == null ? null : ((RemoteRequirementPerimeterStatus) row[1]).name()))
			.toList();
	}

	/**
	 * @return the synchronisations with the given ids, by id; unknown ids are left out
	 */
	public Map<Long, RemoteSynchronisation> findRemoteSynchronisations(List<Long> ids) {
		// The returned map is a mutable HashMap. An empty id list returns early, so no empty IN
		// list is sent.
		Map<Long, RemoteSynchronisation> synchronisationsById = new HashMap<>();
		if (ids.isEmpty()) {
			return synchronisationsById;
		}
		entityManager.createQuery("select rs from RemoteSynchronisation rs where rs.id in :ids", RemoteSynchronisation.class)
			.setParameter("ids", ids)
			.getResultList()
			.forEach(sync -> synchronisationsById.put(sync.getId(), sync));
		return synchronisationsById;
	}

	/**
	 * @return the requirement extenders of a synchronisation, by remote key
	 */
	public Map<String, RequirementSyncExtender> findSyncExtendersBySynchronisationId(Long remoteSynchronisationId) {
		// There is no ordering, so if two extenders share a remote key, the one put last wins and
		// which one that is is undefined.
		Map<String, RequirementSyncExtender> extendersByKey = new HashMap<>();
		entityManager.createQuery(
				"select e from RequirementSyncExtender e where e.remoteSynchronisation.id = :syncId", RequirementSyncExtender.class)
			.setParameter("syncId", remoteSynchronisationId)
			.getResultList()
			.forEach(extender -> extendersByKey.put(extender.getRemoteReqId(), extender));
		return extendersByKey;
	}

	/**
	 * Removes what ties the host's data to a synchronisation about to be deleted: its requirement,
	 * folder and sprint ticket extenders, and its link from the sprints it created. The
	 * requirements, folders and sprints themselves stay.
	 */
	@Transactional
	public void deleteSynchronisationLinks(Long remoteSynchronisationId) {
		// JPQL bulk deletes do not cascade, so each extender entity gets its own query. The entity
		// names are fixed literals, and the id is still bound as a parameter.
		for (String entity : List.of("SprintRequirementSyncExtender", "RequirementSyncExtender", "RequirementFolderSyncExtender")) {
			entityManager.createQuery("delete from " + entity + " e where e.remoteSynchronisation.id = :syncId")
				.setParameter("syncId", remoteSynchronisationId)
				.executeUpdate();
		}
		// Sprints are only unlinked, not deleted, so they outlive the synchronisation.
		entityManager.createQuery("update Sprint s set s.remoteSynchronisation = null where s.remoteSynchronisation.id = :syncId")
			.setParameter("syncId", remoteSynchronisationId)
			.executeUpdate();
	}
}
