package org.bravibex.tm.plugin.oblelix.controller.execPlan;

import java.util.List;
import java.util.Set;

import org.bravibex.tm.plugin.oblelix.service.execplan.SelectedNode;

/**
 * Data of the first page of the execution-plan wizard: the selected campaign or iteration, the
 * GitLab servers used by synchronisations and the GitLab perimeters already synchronised for the
 * project.
 */
public class WizardPageDto {

	private SelectedNode selectedNode;

	private List<GitLabServer> servers;

	/**
	 * A Set, so a perimeter path appears once however many synchronisations share it. Like the
	 * other fields, it stays null until set.
	 */
	private Set<String> existingGitLabPerimeters;

	public SelectedNode getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(SelectedNode selectedNode) {
		this.selectedNode = selectedNode;
	}

	public List<GitLabServer> getServers() {
		return servers;
	}

	public void setServers(List<GitLabServer> servers) {
		this.servers = servers;
	}

	public Set<String> getExistingGitLabPerimeters() {
		return existingGitLabPerimeters;
	}

	public void setExistingGitLabPerimeters(Set<String> existingGitLabPerimeters) {
		this.existingGitLabPerimeters = existingGitLabPerimeters;
	}
}
