/*
 * Rebuilds a project's UserConfiguration from the requirement-workspace plugin settings, which are
 * stored as string pairs. Field mappings are read as JSON through the injected ObjectMapper, then
 * topped up with any locked built-in mapping whose id is missing. Value mappings are kept as raw
 * YAML text after a trial parse. Boolean flags and the label prefix are copied only when their
 * keys exist, so absent keys leave UserConfiguration's own defaults. getValueMappings separately
 * parses that YAML into nested maps for ValueMappings.
 */
package org.bravibex.tm.plugin.oblelix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.plugin.oblelix.ObleLixPlugin;
import org.bravibex.tm.plugin.oblelix.domain.FieldMapping;
import org.bravibex.tm.plugin.oblelix.domain.UserConfiguration;
import org.bravibex.tm.plugin.oblelix.domain.ValueMappings;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

@Service("squash.tm.plugin.oblelix.userConfigurationService")
@Transactional
public class UserConfigurationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserConfigurationService.class);

	/**
	 * Keys read from the plugin configuration map.
	 */
	public static final String FIELD_MAPPING = "attributeMappings";
	public static final String VALUES_MAPPING = "valuesMapping";
	public static final String TEST_REPORTING_ENABLED = "testReportingEnabled";
	public static final String STATUS_LABEL_ENABLED = "statusLabelEnabled";
	public static final String DEFAULT_REPORTING_LABEL_PREFIX = "defaultReportingLabelPrefix";

	private final ObjectMapper objectMapper;

	private final GenericProjectManagerService projectManager;

	public UserConfigurationService(ObjectMapper objectMapper, GenericProjectManagerService projectManager) {
		this.objectMapper = objectMapper;
		this.projectManager = projectManager;
	}

	public UserConfiguration getUserConfiguration(final Long projectId) {
		Map<String, String> conf = projectManager.getPluginConfiguration(projectId, WorkspaceType.REQUIREMENT_WORKSPACE, ObleLixPlugin.PLUGIN_ID);
		UserConfiguration userConfiguration = new UserConfiguration();

		restoreFieldMappings(userConfiguration, conf);
		restoreValueMappings(userConfiguration, conf);

		// Boolean.parseBoolean is true only for "true" in any case. Any other present value, such
		// as "yes", sets false.
		if (conf.containsKey(TEST_REPORTING_ENABLED)) {
			userConfiguration.setTestReportingEnabled(Boolean.parseBoolean(conf.get(TEST_REPORTING_ENABLED)));
		}

		if (conf.containsKey(STATUS_LABEL_ENABLED)) {
			userConfiguration.setStatusLabelEnabled(Boolean.parseBoolean(conf.get(STATUS_LABEL_ENABLED)));
		}

		if (conf.containsKey(DEFAULT_REPORTING_LABEL_PREFIX)) {
			userConfiguration.setTestReportingDefaultLabelPrefix(conf.get(DEFAULT_REPORTING_LABEL_PREFIX));
		}

		return userConfiguration;
	}

	private void restoreFieldMappings(UserConfiguration userConfiguration, Map<String, String> rawConfiguration) {
		// A missing key falls back to an empty JSON array, which yields an empty list that then
		// receives every locked built-in mapping.
		String serializedMappings = rawConfiguration.getOrDefault(FIELD_MAPPING, "[]");
		try {
			List<FieldMapping> mappings = objectMapper.readValue(serializedMappings, new TypeReference<List<FieldMapping>>() {});

			// beware of new builtin mappings and ensure their presence in the list of returned mappings
			FieldMapping.getLockedBuiltinMapping().stream()
				.filter(builtInMapping -> mappings.stream().noneMatch(mapping -> builtInMapping.getId().equals(mapping.getId())))
				.forEach(mappings::add);

			// Reached only after a successful parse. On an IOException the error is logged and
			// field mappings stay unset.
			userConfiguration.setFieldMappings(mappings);
		} catch (IOException e) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("could not parse field mapping " + serializedMappings + " for project ", e);
			}
		}
	}

	private void restoreValueMappings(UserConfiguration userConfiguration, Map<String, String> rawConfiguration) {
		// A missing key falls back to empty text, which loads as null without error and is stored
		// as an empty string.
		String yamlValueString = rawConfiguration.getOrDefault(VALUES_MAPPING, "");
		try {
			Yaml yaml = newYaml();
			// The parsed result is discarded; loading only checks the text.
			yaml.load(yamlValueString);
			userConfiguration.setYamlFieldValueMapping(yamlValueString);
		} catch (YAMLException ex) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("could not parse field value mapping " + yamlValueString + " for project ", ex);
			}
		}
	}

	/**
	 * SafeConstructor limits loading to standard YAML types, so tags naming arbitrary Java classes
	 * are rejected.
	 */
	private static Yaml newYaml() {
		return new Yaml(new SafeConstructor(new LoaderOptions()));
	}

	public ValueMappings getValueMappings(final String yamlFieldValueMapping) {
		Yaml yaml = newYaml();
		Map<String, Map<String, String>> parsed = new HashMap<>();
		// The inferred cast to Map fails with ClassCastException when the root is not a mapping,
		// such as a plain list; that case is logged and the empty map is kept. A YAMLException
		// from malformed text is not caught here.
		try {
			parsed = yaml.load(yamlFieldValueMapping);
		} catch (ClassCastException ex) {
			LOGGER.error("YAML configuration error.", ex);
		}

		// Empty YAML loads as null, so it is replaced by an empty map, and ValueMappings always
		// receives a non-null map.
		if (parsed == null) {
			parsed = new HashMap<>();
		}
		return new ValueMappings(parsed);
	}
}
