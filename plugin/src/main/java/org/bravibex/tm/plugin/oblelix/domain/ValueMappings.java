/*
 * Wraps a map from a lowercased builtin field name, such as "criticality" for CRITICALITY, to that
 * field's value-to-value map. Its per-field lookups return an empty map when a field has no entry.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import java.util.Collections;
import java.util.Map;

public class ValueMappings {
	private final Map<String, Map<String, String>> valueMappingsMap;

	public ValueMappings(Map<String, Map<String, String>> valueMappingsMap) {
		this.valueMappingsMap = valueMappingsMap;
	}

	public Map<String, String> getCriticalityValueMappings() {
		return valueMappingsMap.getOrDefault(BuiltinSquashField.CRITICALITY.name().toLowerCase(), Collections.emptyMap());
	}

	public Map<String, String> getStatusValueMappings() {
		return valueMappingsMap.getOrDefault(BuiltinSquashField.STATUS.name().toLowerCase(), Collections.emptyMap());
	}

	public Map<String, String> getCategoryValueMappings() {
		return valueMappingsMap.getOrDefault(BuiltinSquashField.CATEGORY.name().toLowerCase(), Collections.emptyMap());
	}

	/**
	 * Checks only the outer map, so a field keyed to an empty inner map still counts as non-empty.
	 */
	public boolean isEmpty() {
		return valueMappingsMap.isEmpty();
	}
}
