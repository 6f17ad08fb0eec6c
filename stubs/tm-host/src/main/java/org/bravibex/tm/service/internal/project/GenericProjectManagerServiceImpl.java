/* Stand-in for the test-management host: the project settings service over the JPA store. */
package org.bravibex.tm.service.internal.project;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.project.PluginConfiguration;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.service.project.GenericProjectManagerService;

/**
 * Stores one {@link PluginConfiguration} per (project, workspace, plug-in id).
 */
@Service
@Transactional
public class GenericProjectManagerServiceImpl implements GenericProjectManagerService {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Map<String, String> getPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId) {
		PluginConfiguration configuration = find(projectId, workspace, pluginId);
		return configuration == null ? new HashMap<>() : new HashMap<>(configuration.getEntries());
	}

	@Override
	public void storePluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId, Map<String, String> configuration) {
		PluginConfiguration stored = find(projectId, workspace, pluginId);
		if (stored == null) {
			Project project = entityManager.find(Project.class, projectId);
			if (project == null) {
				throw new IllegalArgumentException("No project with id " + projectId);
			}
			stored = new PluginConfiguration(project, workspace, pluginId);
			entityManager.persist(stored);
		}
		stored.getEntries().clear();
		stored.getEntries().putAll(configuration);
	}

	private PluginConfiguration find(Long projectId, WorkspaceType workspace, String pluginId) {
		return entityManager.createQuery("select c from PluginConfiguration c where c.project.id = :projectId "
			+ "and c.workspace = :workspace and c.pluginId = :pluginId order by c.id", PluginConfiguration.class)
			.setParameter("projectId", projectId)
			.setParameter("workspace", workspace)
			.setParameter("pluginId", pluginId)
			.getResultStream().findFirst().orElse(null);
	}
}
