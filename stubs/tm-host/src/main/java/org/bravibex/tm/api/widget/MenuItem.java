/* Stand-in for the test-management host: an entry of a workspace menu. */
package org.bravibex.tm.api.widget;

import org.bravibex.tm.api.widget.access.AccessRuleBuilder.AccessRule;

/**
 * A menu entry: the page it opens, its label and tooltip, and when it is offered.
 */
public class MenuItem {

	private String url;
	private String label;
	private String tooltip;
	private AccessRule accessRule;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public AccessRule getAccessRule() {
		return accessRule;
	}

	public void setAccessRule(AccessRule accessRule) {
		this.accessRule = accessRule;
	}
}
