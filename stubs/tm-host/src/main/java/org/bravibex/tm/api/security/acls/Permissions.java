/* Stand-in for the test-management host: the permissions a user holds on a node. */
package org.bravibex.tm.api.security.acls;

/**
 * Permissions checked by access rules.
 */
public enum Permissions {
	WRITE
}
