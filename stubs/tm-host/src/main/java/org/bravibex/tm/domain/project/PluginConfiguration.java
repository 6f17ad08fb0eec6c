/* Stand-in for the test-management host: the configuration a plug-in keeps for a project and workspace. */
package org.bravibex.tm.domain.project;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import org.bravibex.tm.api.workspace.WorkspaceType;

/**
 * The key/value configuration of one plug-in on one project and workspace.
 */
@Entity
@Table(name = "plugin_configuration")
public class PluginConfiguration {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Project project;

	@Enumerated(EnumType.STRING)
	@JdbcTypeCode(SqlTypes.VARCHAR)
	private WorkspaceType workspace;

	private String pluginId;

	@ElementCollection
	@CollectionTable(name = "plugin_configuration_entry", joinColumns = @JoinColumn(name = "plugin_configuration_id"))
	@MapKeyColumn(name = "entry_key")
	@Column(name = "entry_value", length = 1_000_000)
	private Map<String, String> entries = new HashMap<>();

	protected PluginConfiguration() {
	}

	public PluginConfiguration(Project project, WorkspaceType workspace, String pluginId) {
		this.project = project;
		this.workspace = workspace;
		this.pluginId = pluginId;
	}

	public Map<String, String> getEntries() {
		return entries;
	}
}
