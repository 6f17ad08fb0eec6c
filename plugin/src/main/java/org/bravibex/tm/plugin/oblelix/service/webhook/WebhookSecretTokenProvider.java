package org.bravibex.tm.plugin.oblelix.service.webhook;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Provides the secret token that GitLab must send with each webhook request (the "Secret token"
 * of the GitLab webhook). It is read from the setting {@value #SECRET_TOKEN_PROPERTY}; when that
 * setting is absent or blank, no token is required.
 */
@Component
public class WebhookSecretTokenProvider {

	public static final String SECRET_TOKEN_PROPERTY = "squash.plugin.oblelix.webhook.secret-token";

	private final Environment environment;

	public WebhookSecretTokenProvider(Environment environment) {
		this.environment = environment;
	}

	/**
	 * @return the configured secret token, or null when none is configured
	 */
	public String getSecretToken() {
		// A property set to a blank value comes back as that blank string, not null. Treating
		// blank as no token is left to callers.
		return environment.getProperty(SECRET_TOKEN_PROPERTY);
	}
}
