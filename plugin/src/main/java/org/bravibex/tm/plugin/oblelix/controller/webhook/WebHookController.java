package org.bravibex.tm.plugin.oblelix.controller.webhook;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.bravibex.tm.plugin.oblelix.controller.dto.GenericHttpErrorDto;
import org.bravibex.tm.plugin.oblelix.controller.webhook.model.IssueEventRequestBody;
import org.bravibex.tm.plugin.oblelix.service.webhook.IssueWebhookService;
import org.bravibex.tm.plugin.oblelix.service.webhook.WebhookSecretTokenProvider;

/**
 * Controller for the webhook.
 */
@RestController(value = "squash.tm.plugin.oblelix.WebHookController")
@RequestMapping
public class WebHookController {
	/**
	 * WebHookSecurityExemptionEndPoint reuses this constant, so changing the path also moves the
	 * authentication and CSRF exemption.
	 */
	public static final String MAPPING = "/plugin/oblelix/webhook/issue";
	public static final String HEADER_GITLAB_EVENT="X-Gitlab-Event";
	private static final String TEST_EVENT_TYPE = "Test Configuration Hook";
	/**
	 * The rejection message lists these values in this order.
	 */
	public static final List<String> ACCEPTED_EVENT_TYPES=Arrays.asList("Issue Hook", "Confidential Issue Hook", TEST_EVENT_TYPE);
	private static final String HEADER_GITLAB_TOKEN="X-Gitlab-Token";
	private final IssueWebhookService issueWebhookService;
	private final WebhookSecretTokenProvider webhookSecretTokenProvider;

	public WebHookController(IssueWebhookService issueWebhookService, WebhookSecretTokenProvider webhookSecretTokenProvider) {
		this.issueWebhookService = issueWebhookService;
		this.webhookSecretTokenProvider = webhookSecretTokenProvider;
	}
	@PostMapping(value = MAPPING)
	public ResponseEntity<GenericHttpErrorDto> handleIssueEvent(
		@RequestHeader(HEADER_GITLAB_EVENT) String gitlabEvent,
		@RequestHeader(value = HEADER_GITLAB_TOKEN, required = false) String gitlabToken,
		@RequestParam(required = false) String token,
		@RequestBody IssueEventRequestBody requestBody
	) {

		// If we receive an event type that we do not want, respond to GitLab immediately with a message.
		if(!ACCEPTED_EVENT_TYPES.contains(gitlabEvent)){
			// The event type is checked before the token, so an unaccepted type gets 400 even when
			// the token is wrong.
			return unhandledWebhookTypeResponse(gitlabEvent);
		}

		// Use the token from the header when present, otherwise the one from the query parameter.
		String tokenToUse = gitlabToken == null ? token : gitlabToken;

		if (!hasValidToken(tokenToUse)) {
			return GenericHttpErrorDto.buildErrorResponse(HttpStatus.UNAUTHORIZED, "The secret token does not match.");
		}

		// Do not add events of type 'Test Configuration Hook' to the queue.
		if (!TEST_EVENT_TYPE.equals(gitlabEvent)) {
			// Test events still pass the type and token checks and get a 200, but nothing is
			// queued for them.
			issueWebhookService.appendToQueue(IssueEventRequestBody.toQueuedEvent(requestBody));
		}

		// Respond to Gitlab with an OK.
		return ResponseEntity.ok(null);
	}

	/**
	 * A null candidate never matches a registered secret. The comparison is exact and
	 * case-sensitive.
	 */
	private boolean hasValidToken(String candidateToken) {
		// if we have a secret token and that secret token matches what is expected, the token is valid
		if (hasSecretTokenRegistered()) {
			return getSecretToken().equals(candidateToken);
		} else {
			// if we don't have a secret token, we don't care what we get
			return true;
		}
	}

	private boolean hasSecretTokenRegistered() {
		// A null, empty or whitespace-only secret counts as not registered.
		return !StringUtils.isBlank(getSecretToken());
	}

	public String getSecretToken() {
		return webhookSecretTokenProvider.getSecretToken();
	}
	public static ResponseEntity<GenericHttpErrorDto> unhandledWebhookTypeResponse(String rejectedValue) {
		// Produces "'Issue Hook', 'Confidential Issue Hook', 'Test Configuration Hook'" for the
		// message.
		String joinedAcceptedTypes = ACCEPTED_EVENT_TYPES.stream().map(v -> "'%s'".formatted(v)).collect(Collectors.joining(", "));
		String message = "Invalid event type '%s'. The accepted values are %s."
			.formatted(rejectedValue, joinedAcceptedTypes);
		return GenericHttpErrorDto.buildErrorResponse(HttpStatus.BAD_REQUEST, message);
	}

}
