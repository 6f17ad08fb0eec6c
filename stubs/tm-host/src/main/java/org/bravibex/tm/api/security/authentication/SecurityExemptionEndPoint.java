/* Stand-in for the test-management host: how a plug-in exempts some of its URLs from login and CSRF checks. */
package org.bravibex.tm.api.security.authentication;

import java.util.List;

/**
 * A bean that names URL patterns the host serves without login or without a CSRF token.
 */
public interface SecurityExemptionEndPoint {

	/**
	 * Patterns reachable without authentication.
	 */
	List<String> getIgnoreAuthUrlPatterns();

	/**
	 * Patterns accepted without a CSRF token.
	 */
	List<String> getIgnoreCsrfUrlPatterns();
}
