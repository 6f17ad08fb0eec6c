package org.bravibex.tm.plugin.oblelix.service.execplan;

/**
 * The campaign or iteration selected in the campaign workspace when the wizard was opened.
 */
public class SelectedNode {

	/** "campaign" or "iteration" (the controller upper-cases it). */
	private String type;

	private final Long id;

	private final String name;

	/**
	 * For an iteration, this is the project of its campaign.
	 */
	private final Long projectId;

	public SelectedNode(String type, Long id, String name, Long projectId) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.projectId = projectId;
	}

	public String getType() {
		return type;
	}

	/**
	 * type is the only field that can change after construction.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Long getProjectId() {
		return projectId;
	}
}
