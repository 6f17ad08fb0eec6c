/*
 * Holds the user's field mappings plus settings for the YAML value mapping, test reporting and
 * status labels. Mapping lookups go by squash field, by equality or by id, and additions fill in a
 * builtin GitLab field when none was given.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bravibex.tm.domain.synchronisation.SynchronisationFieldMapping;

public class UserConfiguration {

	private List<FieldMapping> fieldMappings = FieldMapping.getLockedBuiltinMapping();

	private String yamlFieldValueMapping = "";

	private boolean isTestReportingEnabled = false;

	private boolean isStatusLabelEnabled = false;

	private String testReportingDefaultLabelPrefix = "";

	public List<FieldMapping> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(List<FieldMapping> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	/**
	 * Skips mappings with a null squash field, so a null argument never matches and yields false.
	 */
	public boolean hasFieldMapping(String squashField) {
		return fieldMappings.stream().map(SynchronisationFieldMapping::getSquashField).filter(Objects::nonNull)
				.anyMatch(mappedSquashField -> mappedSquashField.equals(squashField));
	}

	public boolean hasFieldMapping(FieldMapping mapping) {
		return this.fieldMappings.contains(mapping);
	}

	/**
	 * Mutates the given mapping: a blank GitLab field is replaced by the builtin default for its
	 * id when one exists. There is no duplicate check, so the same mapping can be added twice.
	 */
	public void addFieldMapping(FieldMapping mapping) {
		Optional<String> defaultGitLabField = FieldMapping.getBuiltinMappingGitLabField(mapping.getId());
		if (mapping.getGitLabField().isBlank() && defaultGitLabField.isPresent()) {
			mapping.setGitLabField(defaultGitLabField.get());
		}
		this.fieldMappings.add(mapping);
	}

	/**
	 * Returns the first mapping whose id equals the argument, or null when none does.
	 */
	public FieldMapping getFieldMapping(String id) {
		for (FieldMapping m : this.fieldMappings) {
			if (m.getId().equals(id)) {
				return m;
			}
		}
		return null;
	}

	public void removeFieldMapping(FieldMapping mapping) {
		this.fieldMappings.remove(mapping);
	}

	public String getYamlFieldValueMapping() {
		return yamlFieldValueMapping != null ? yamlFieldValueMapping : "";
	}

	public void setYamlFieldValueMapping(String yamlFieldValueMapping) {
		this.yamlFieldValueMapping = yamlFieldValueMapping;
	}

	/**
	 * The annotation keeps the "is" prefix in the JSON name, which Jackson would otherwise drop
	 * from a boolean getter.
	 */
	@JsonProperty("isTestReportingEnabled")
	public boolean isTestReportingEnabled() {
		return isTestReportingEnabled;
	}

	public void setTestReportingEnabled(boolean testReportingEnabled) {
		isTestReportingEnabled = testReportingEnabled;
	}

	@JsonProperty("testReportingDefaultLabelPrefix")
	public String getTestReportingDefaultLabelPrefix() {
		return testReportingDefaultLabelPrefix != null ? testReportingDefaultLabelPrefix : "";
	}

	public void setTestReportingDefaultLabelPrefix(String defaultLabelPrefix) {
		this.testReportingDefaultLabelPrefix = defaultLabelPrefix;
	}

	@JsonProperty("isStatusLabelEnabled")
	public boolean isStatusLabelEnabled() {
		return isStatusLabelEnabled;
	}

	public void setStatusLabelEnabled(boolean statusLabelEnabled) {
		isStatusLabelEnabled = statusLabelEnabled;
	}
}
