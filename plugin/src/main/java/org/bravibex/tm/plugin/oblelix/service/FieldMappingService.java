package org.bravibex.tm.plugin.oblelix.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.requirement.RequirementCategory;
import org.bravibex.tm.domain.requirement.RequirementCriticality;
import org.bravibex.tm.domain.requirement.RequirementStatus;
import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.domain.BuiltinSquashField;
import org.bravibex.tm.plugin.oblelix.domain.FieldMapping;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;
import org.bravibex.tm.plugin.oblelix.domain.GitLabValue;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;
import org.bravibex.tm.plugin.oblelix.domain.ValueMappings;

/**
 * Fills a requirement version from a GitLab issue with the project's field mappings: each mapping
 * reads one GitLab field of the issue (see {@link #GITLAB_FIELDS}) and writes it to a built-in
 * requirement field or, for any other squash field, to the custom field of that code. Criticality,
 * status and category values go through the project's YAML value mappings, then are matched by
 * constant name; a value that matches nothing leaves the field as it is.
 */
@Service("squash.tm.plugin.oblelix.FieldMappingService")
public class FieldMappingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FieldMappingService.class);

	/**
	 * Custom field codes: letters, digits and underscores.
	 */
	public static final Pattern CUSTOM_FIELD_CODE = Pattern.compile("[A-Za-z0-9_]+");

	/**
	 * The GitLab issue fields a mapping can read, with their labels, in display order.
	 */
	public static final Map<String, String> GITLAB_FIELDS = new LinkedHashMap<>();

	private static final Map<String, Function<GitLabIssue, GitLabValue>> READERS = new LinkedHashMap<>();

	/**
	 * Custom fields join list values with "|", while built-in text fields use ", ".
	 */
	private static final String LIST_SEPARATOR = "|";

	static {
		reader("title", "Title", issue -> GitLabValue.fromString(issue.getTitle()));
		reader("description", "Description", issue -> GitLabValue.fromString(issue.getDescription()));
		reader("reference", "Reference", issue -> GitLabValue.fromString(issue.getReference()));
		reader("iid", "Number", issue -> GitLabValue.fromString(issue.getIid()));
		reader("webUrl", "URL", issue -> GitLabValue.fromString(issue.getWebUrl()));
		reader("state", "State", issue -> GitLabValue.fromString(issue.getState()));
		reader("type", "Type", issue -> GitLabValue.fromString(issue.getType()));
		reader("author", "Author", issue -> GitLabValue.fromString(issue.getAuthor()));
		reader("assignees", "Assignees", issue -> GitLabValue.fromStrings(issue.getAssignees()));
		reader("labels", "Labels", issue -> GitLabValue.fromStrings(issue.getLabels()));
		reader("milestone", "Milestone", issue -> GitLabValue.fromString(titleOf(issue.getMilestone())));
		reader("iteration", "Iteration", issue -> GitLabValue.fromString(issue.getIteration() == null ? null : issue.getIteration().getTitle()));
		reader("epic", "Epic", issue -> GitLabValue.fromString(titleOf(issue.getEpic())));
		reader("weight", "Weight", issue -> GitLabValue.fromInteger(issue.getWeight()));
		reader("healthStatus", "Health status", issue -> GitLabValue.fromString(issue.getHealthStatus()));
		reader("confidential", "Confidential", issue -> GitLabValue.fromBoolean(issue.isConfidential()));
		reader("createdAt", "Creation date", issue -> GitLabValue.fromDate(issue.getCreatedAt()));
		reader("updatedAt", "Last update date", issue -> GitLabValue.fromDate(issue.getUpdatedAt()));
		reader("closedAt", "Closing date", issue -> GitLabValue.fromDate(issue.getClosedAt()));
		reader("dueDate", "Due date", issue -> GitLabValue.fromDate(issue.getDueDate()));
	}

	private static void reader(String gitLabField, String label, Function<GitLabIssue, GitLabValue> reader) {
		GITLAB_FIELDS.put(gitLabField, label);
		READERS.put(gitLabField, reader);
	}

	private static String titleOf(GitLabNamedReferenceDto reference) {
		return reference == null ? null : reference.getTitle();
	}

	private final UserConfigurationService userConfigurationService;

	public FieldMappingService(UserConfigurationService userConfigurationService) {
		this.userConfigurationService = userConfigurationService;
	}

	/**
	 * Applies the project's field mappings to the version and collects the custom field values into
	 * the collection. A mapping whose GitLab field is unknown or empty on the issue is skipped.
	 */
	public void processFieldMappings(GitLabRemoteSynchronisation synchronisation, Long projectId, RequirementVersion version,
									 GitLabIssue gitLabIssue, RequirementImporter.CustomFieldValueCollection customFieldValues) {
		UserConfiguration configuration = userConfigurationService.getUserConfiguration(projectId);
		ValueMappings valueMappings = userConfigurationService.getValueMappings(configuration.getYamlFieldValueMapping());
		for (FieldMapping mapping : configuration.getFieldMappings()) {
			Function<GitLabIssue, GitLabValue> reader = READERS.get(mapping.getGitLabField());
			// A mapping whose GitLab field has no reader, or that has no squash field, is skipped
			// silently.
			if (reader == null || mapping.getSquashField() == null) {
				continue;
			}
			GitLabValue value = reader.apply(gitLabIssue);
			Optional<BuiltinSquashField> builtinField = BuiltinSquashField.fromSquashField(mapping.getSquashField());
			// Built-in fields are applied even when the value is empty, so they can clear or skip
			// on their own. A custom field value is only collected when present.
			if (builtinField.isPresent()) {
				applyBuiltinField(builtinField.get(), value, version, valueMappings);
			} else if (hasValue(value)) {
				customFieldValues.setValue(mapping.getSquashField(), asText(value, LIST_SEPARATOR));
			}
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Applied field mappings of project {} to issue {} of synchronisation {}", projectId,
				gitLabIssue.getGlobalId(), synchronisation.getId());
		}
	}

	private static void applyBuiltinField(BuiltinSquashField field, GitLabValue value, RequirementVersion version,
										  ValueMappings valueMappings) {
		switch (field) {
			case NAME -> {
				if (hasValue(value)) {
					version.setName(asText(value, ", "));
				}
			}
			// Unlike name and reference, an empty description clears the field instead of keeping
			// the previous text.
			case DESCRIPTION -> version.setDescription(hasValue(value) ? asText(value, ", ") : "");
			case REFERENCE -> {
				if (hasValue(value)) {
					version.setReference(asText(value, ", "));
				}
			}
			case CRITICALITY -> mapValue(value, valueMappings.getCriticalityValueMappings(), RequirementCriticality.class)
				.ifPresent(version::setCriticality);
			case STATUS -> mapValue(value, valueMappings.getStatusValueMappings(), RequirementStatus.class)
				.ifPresent(version::setStatus);
			case CATEGORY -> mapValue(value, valueMappings.getCategoryValueMappings(), RequirementCategory.class)
				.ifPresent(version::setCategory);
		}
	}

	/**
	 * Maps each GitLab value (each element of a list, in order) through the value mappings, then to
	 * the constant of that name, ignoring case; the first match wins.
	 */
	private static <E extends Enum<E>> Optional<E> mapValue(GitLabValue value, Map<String, String> mappings, Class<E> type) {
		if (!hasValue(value)) {
			return Optional.empty();
		}
		// Each list element is tried in turn. For labels ["bug", "p1"] with the mapping p1: major,
		// "bug" matches no constant and "p1" becomes "major". A weight, date or boolean is tried
		// as one text.
		List<String> candidates = value.hasStringValues() ? value.getStringValues() : List.of(asText(value, LIST_SEPARATOR));
		for (String candidate : candidates) {
			String mapped = lookup(mappings, candidate);
			for (E constant : type.getEnumConstants()) {
				// Only the looked-up text is trimmed, after the lookup; the candidate is matched
				// untrimmed.
				if (constant.name().equalsIgnoreCase(mapped.trim())) {
					return Optional.of(constant);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * YAML may read keys and values as numbers or booleans, so they are compared as text.
	 */
	private static String lookup(Map<?, ?> mappings, String candidate) {
		for (Map.Entry<?, ?> entry : mappings.entrySet()) {
			if (String.valueOf(entry.getKey()).equals(candidate)) {
				return String.valueOf(entry.getValue());
			}
		}
		return candidate;
	}

	/**
	 * && binds tighter than ||. An empty string or an empty list counts as no value, while any
	 * date, number or boolean counts, including 0 and false.
	 */
	private static boolean hasValue(GitLabValue value) {
		return value.hasStringValue() && !value.getStringValue().isEmpty()
			|| value.hasStringValues() && !value.getStringValues().isEmpty()
			|| value.hasDateValue() || value.hasIntegerValue() || value.hasBooleanValue();
	}

	/**
	 * Writes a value as text: lists joined with the separator, dates as yyyy-MM-dd (UTC).
	 */
	private static String asText(GitLabValue value, String listSeparator) {
		// Lists are tested first, and the plain string comes last as the fallback.
		if (value.hasStringValues()) {
			return String.join(listSeparator, value.getStringValues());
		}
		if (value.hasDateValue()) {
			return formatDate(value.getDateValue());
		}
		if (value.hasIntegerValue()) {
			return value.getIntegerValue().toString();
		}
		if (value.hasBooleanValue()) {
			return value.getBooleanValue().toString();
		}
		return value.getStringValue();
	}

	/**
	 * A new SimpleDateFormat is made per call because the class is not thread-safe. Locale.ROOT
	 * keeps the output independent of the default locale. In UTC, 23:30 on 1 March at UTC−2 is
	 * 01:30 on 2 March, so it prints as the 2nd.
	 */
	private static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
