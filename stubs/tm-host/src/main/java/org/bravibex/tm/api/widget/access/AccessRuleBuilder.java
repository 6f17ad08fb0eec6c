/* Stand-in for the test-management host: builder of the rules that decide when a menu entry is offered. */
package org.bravibex.tm.api.widget.access;

import java.util.ArrayList;
import java.util.List;

import org.bravibex.tm.api.security.acls.Permissions;
import org.bravibex.tm.api.widget.TreeNodeType;

/**
 * Builds an access rule: a selection mode and alternatives, each a node type with the permission the user
 * needs on it. {@link #or()} only reads better: every {@link #nodePermission} adds an alternative.
 */
public final class AccessRuleBuilder {

	/**
	 * A built rule: the rule holds when the selection mode holds and any alternative matches.
	 */
	public record AccessRule(String selection, List<NodePermission> anyOf) {
	}

	/**
	 * One alternative of a rule.
	 */
	public record NodePermission(TreeNodeType nodeType, Permissions permission) {
	}

	private final String selection;
	private final List<NodePermission> alternatives = new ArrayList<>();

	private AccessRuleBuilder(String selection) {
		this.selection = selection;
	}

	/**
	 * A rule that holds when exactly one node is selected.
	 */
	public static AccessRuleBuilder singleNodeSelection() {
		return new AccessRuleBuilder("SINGLE_NODE");
	}

	public AccessRuleBuilder nodePermission(TreeNodeType nodeType, Permissions permission) {
		alternatives.add(new NodePermission(nodeType, permission));
		return this;
	}

	public AccessRuleBuilder or() {
		return this;
	}

	public AccessRule build() {
		return new AccessRule(selection, List.copyOf(alternatives));
	}
}
