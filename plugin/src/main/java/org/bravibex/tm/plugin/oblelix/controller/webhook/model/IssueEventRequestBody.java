package org.bravibex.tm.plugin.oblelix.controller.webhook.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.bravibex.tm.plugin.oblelix.service.webhook.IssueWebhookEventInfo;

/**
 * Body of a GitLab issue webhook request ("Issue Hook", "Confidential Issue Hook", and also
 * "Test Configuration Hook"). Only the parts the plug-in uses are bound; unknown fields are
 * ignored and missing ones stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueEventRequestBody {

	@JsonProperty("project")
	private Project project;

	@JsonProperty("object_attributes")
	private ObjectAttributes objectAttributes;

	/**
	 * Builds the event to queue from a received issue event: the issue's global id and web URL come
	 * from {@code object_attributes}; the project id from {@code project.id} (or
	 * {@code object_attributes.project_id}) and its full path from
	 * {@code project.path_with_namespace}. Missing numbers become 0 and missing texts empty.
	 *
	 * @param body the received issue event
	 * @return the event to queue
	 */
	public static IssueWebhookEventInfo toQueuedEvent(IssueEventRequestBody body) {
		// Missing parts are replaced by empty ones so the reads below need no null checks. A body
		// with neither part gives (0, 0, "", "").
		Project project = body.project == null ? new Project() : body.project;
		ObjectAttributes attributes = body.objectAttributes == null ? new ObjectAttributes() : body.objectAttributes;
		// project.id wins. object_attributes.project_id is used only when project.id is absent.
		Integer projectId = project.id != null ? project.id : attributes.projectId;
		// 0 and "" mark absent values, so the queued event cannot tell them apart from a real zero
		// id or an empty text.
		return new IssueWebhookEventInfo(
				projectId == null ? 0 : projectId,
				attributes.id == null ? 0 : attributes.id,
				project.pathWithNamespace == null ? "" : project.pathWithNamespace,
				attributes.url == null ? "" : attributes.url);
	}

	/** The {@code project} part of the payload. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Project {

		@JsonProperty("id")
		private Integer id;

		@JsonProperty("path_with_namespace")
		private String pathWithNamespace;
	}

	/** The {@code object_attributes} part of the payload: the issue itself. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ObjectAttributes {

		/** Global id of the issue (not its iid). */
		@JsonProperty("id")
		private Integer id;

		@JsonProperty("project_id")
		private Integer projectId;

		@JsonProperty("url")
		private String url;
	}
}
