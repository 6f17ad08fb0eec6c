/* Stand-in for the test-management host: base class of the workspace wizards that plug-ins register. */
package org.bravibex.tm.api.wizard;

import org.springframework.beans.factory.BeanNameAware;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.widget.MenuItem;
import org.bravibex.tm.api.workspace.WorkspaceType;

/**
 * A wizard shown in one workspace, whose name and type are message keys resolved by the host.
 */
public abstract class InternationalizedWorkspaceWizard implements BeanNameAware {

	private String beanName;
	private String nameKey;
	private String typeKey;
	private WorkspaceType displayWorkspace;
	private MenuItem wizardMenu;

	/**
	 * The path of the page that configures this wizard for the given project.
	 */
	public abstract String getConfigurationPath(EntityReference context);

	/**
	 * The workspace whose project settings hold this wizard's configuration.
	 */
	public abstract WorkspaceType getConfiguringWorkspace();

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getNameKey() {
		return nameKey;
	}

	public void setTypeKey(String typeKey) {
		this.typeKey = typeKey;
	}

	public String getTypeKey() {
		return typeKey;
	}

	public void setDisplayWorkspace(WorkspaceType displayWorkspace) {
		this.displayWorkspace = displayWorkspace;
	}

	public WorkspaceType getDisplayWorkspace() {
		return displayWorkspace;
	}

	public void setWizardMenu(MenuItem wizardMenu) {
		this.wizardMenu = wizardMenu;
	}

	public MenuItem getWizardMenu() {
		return wizardMenu;
	}
}
