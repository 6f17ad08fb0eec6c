package org.bravibex.tm.plugin.oblelix.service.reporting;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.bravibex.tm.domain.execution.ExecutionStatus;
import org.bravibex.tm.plugin.oblelix.service.ConfigurationDisplayService;
import org.bravibex.tm.plugin.oblelix.service.LocaleWithFallback;
import org.bravibex.tm.service.statistics.testingstatus.RemoteRequirementStatistics;
import org.bravibex.tm.service.statistics.testingstatus.RemoteTestingStatus;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * Writes the texts of the reporting notes posted on GitLab issues, from the plug-in's messages in
 * the current locale (or the JVM's default locale on background threads).
 */
@Component
public class GitLabReportingLocaleHelper {

	/**
	 * Every key gets this prefix. For example, "note.signature" is read as
	 * "henix.oblelix.reporting.note.signature".
	 */
	private static final String KEY_PREFIX = "henix.oblelix.reporting.";

	/** Path of a requirement's page, relative to the public URL of the test-management server. */
	private static final String REQUIREMENT_PATH = "/requirement-workspace/requirement/%d";

	private final InternationalizationHelper messageSource;

	private final Environment environment;

	public GitLabReportingLocaleHelper(InternationalizationHelper messageSource, Environment environment) {
		this.messageSource = messageSource;
		this.environment = environment;
	}

	/**
	 * @return the signature that ends every reporting note, by which the plug-in finds its notes
	 * again
	 */
	public String getTmSignature() {
		// Notes are found again by this text. If the message differs between locales, a note
		// written in one locale is not found by signature in another.
		return getMessage("note.signature");
	}

	/**
	 * Builds the test report of an issue: a "##" title with the testing status, the number of test
	 * plan items by execution status, links to the requirements synchronised from the issue, and the
	 * signature last.
	 *
	 * @param stats the testing statistics of the issue's requirements
	 * @param issueRemoteKey the key of the issue (numeric part of its global id); the note does not
	 * show it, since GitLab users know the issue by its reference
	 * @param reqIds the ids of the requirements synchronised from the issue
	 * @return the note body, in Markdown
	 */
	public String buildReportNote(RemoteRequirementStatistics stats, String issueRemoteKey, Set<Long> reqIds) {
		// Separators vary by platform, but noteBodyChanged ignores whitespace, so a separator
		// change alone never triggers an update.
		String lineSeparator = System.lineSeparator();
		StringBuilder note = new StringBuilder();
		RemoteTestingStatus status = RemoteTestingStatus.findStatus(stats);
		// Message keys are built from enum names, so each RemoteTestingStatus and ExecutionStatus
		// needs a message.
		note.append("## ").append(getMessage("note.title", getMessage("status." + status.name())))
			.append(lineSeparator).append(lineSeparator);

		note.append("| ").append(getMessage("note.table.status")).append(" | ")
			.append(getMessage("note.table.count")).append(" |").append(lineSeparator)
			.append("|---|---:|").append(lineSeparator);
		for (ExecutionStatus executionStatus : ExecutionStatus.values()) {
			note.append("| ").append(getMessage("execution-status." + executionStatus.name())).append(" | ")
				.append(stats.getCount(executionStatus)).append(" |").append(lineSeparator);
		}
		note.append("| **").append(getMessage("note.table.total")).append("** | **")
			.append(stats.getTotal()).append("** |").append(lineSeparator).append(lineSeparator);

		note.append(getMessage("note.requirements", formatRequirementLinks(reqIds)))
			.append(lineSeparator).append(lineSeparator);
		// The signature must stay last, because the note finder matches notes that start with "##"
		// and end with the signature.
		note.append(getTmSignature());
		return note.toString();
	}

	/**
	 * @param newNoteUrl the URL of the note that replaces the obsolete one, or null if unknown
	 * @return the reply that marks a reporting note as obsolete
	 */
	public String buildObsoleteNote(String newNoteUrl) {
		return newNoteUrl == null
			? getMessage("note.obsolete")
			: getMessage("note.obsolete.replaced", newNoteUrl);
	}

	private String formatRequirementLinks(Set<Long> reqIds) {
		// An unset property gives relative links such as "/requirement-workspace/requirement/5".
		String publicUrl = environment.getProperty(ConfigurationDisplayService.TM_PUBLIC_URL_PROPERTY, "");
		// A trailing slash is dropped so that adding the path does not produce "//".
		String baseUrl = publicUrl.endsWith("/") ? publicUrl.substring(0, publicUrl.length() - 1) : publicUrl;
		return reqIds.stream()
			.sorted()
			.map(id -> "[#%d](%s)".formatted(id, baseUrl + REQUIREMENT_PATH.formatted(id)))
			.collect(Collectors.joining(", "));
	}

	private String getMessage(String key, Object... args) {
		Locale locale = LocaleWithFallback.getLocaleWithFallback();
		return messageSource.getMessage(KEY_PREFIX + key, args, locale);
	}
}
