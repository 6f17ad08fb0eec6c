/*
 * Exempts the GitLab issue webhook path from both authentication and CSRF checks; each method
 * returns a one-element list holding WebHookController.MAPPING.
 */
package org.bravibex.tm.plugin.oblelix.controller.webhook;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;
import org.bravibex.tm.api.security.authentication.SecurityExemptionEndPoint;

@Component
public class WebHookSecurityExemptionEndPoint implements SecurityExemptionEndPoint {
	@Override
	public List<String> getIgnoreAuthUrlPatterns() {
		return Collections.singletonList(WebHookController.MAPPING);
	}

	@Override
	public List<String> getIgnoreCsrfUrlPatterns() {
		return Collections.singletonList(WebHookController.MAPPING);
	}
}
