/*
 * Holds, per synchronisation id, a Mappings object and a Boolean display flag, and converts both
 * to and from a map of two JSON strings for storage. fromRawMap parses whichever of the two keys
 * are present and defaults an absent key to an empty map. asRawMap writes both maps back under the
 * same two keys, so a configuration survives a round trip through the raw map. Jackson writes the
 * Long keys as JSON field names, and the TypeReference turns them back into Long when reading.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bravibex.tm.plugin.oblelix.controller.model.Mappings;

public class PersistedConfiguration {

	private static final String MAPPINGS_KEY = "Xsquash4GitLabMappings";
	public static final String DISPLAY_STATE_KEY = "Xsquash4GitLabDisplayState";
	private final Map<Long, Mappings> mappingsBySyncIds;

	private Map<Long, Boolean> displayStateBySyncId;

	/**
	 * Both arguments must be non-null, because isEmpty and the HashMap copy constructor
	 * dereference them; each is copied, so later changes to the caller's maps do not reach this
	 * object.
	 */
	public PersistedConfiguration(Map<Long, Mappings> mappingsBySyncIds, Map<Long, Boolean> displayStateBySyncId) {
		if (mappingsBySyncIds.isEmpty()) {
			this.mappingsBySyncIds = new HashMap<>();
		}
		else {
			this.mappingsBySyncIds = new HashMap<>(mappingsBySyncIds);
		}
		this.displayStateBySyncId = new HashMap<>(displayStateBySyncId);
	}

	public static PersistedConfiguration withDefaultConfiguration() {
		return new PersistedConfiguration(new HashMap<>(), new HashMap<>());
	}

	public Map<Long, Mappings> getMappingsBySyncIds() {
		return mappingsBySyncIds;
	}

	public Map<Long, Boolean> getDisplayStateBySyncId() {
		return displayStateBySyncId;
	}

	/**
	 * Unlike the constructor, this stores the given map itself rather than a copy.
	 */
	public void setDisplayStateBySyncId(Map<Long, Boolean> displayStateBySyncId) {
		this.displayStateBySyncId = displayStateBySyncId;
	}

	/**
	 * False for an empty map; true as soon as one entry's Mappings is neither empty nor null by
	 * Mappings.isEmptyOrNull.
	 */
	public boolean hasConfiguredMappings() {
		return mappingsBySyncIds.values().stream().anyMatch(mappings -> !Mappings.isEmptyOrNull(mappings));
	}

	public Map<String, String> asRawMap() throws IOException {
		String jsonMappings = new ObjectMapper().writeValueAsString(mappingsBySyncIds);
		String displayState = new ObjectMapper().writeValueAsString(displayStateBySyncId);
		Map<String, String> finalMap = new HashMap<>();
		finalMap.put(MAPPINGS_KEY, jsonMappings);
		finalMap.put(DISPLAY_STATE_KEY, displayState);
		return finalMap;
	}

	public static PersistedConfiguration fromRawMap(Map<String, String> rawConfiguration) throws IOException {

		// ---- Check that there are already mappings saved (maybe
		// there are none and this is the first use); if none, --> build the default
		// configuration/mappings
		Map<Long, Mappings> mappings;

		if (rawConfiguration.containsKey(MAPPINGS_KEY)) {
			mappings = new ObjectMapper().readValue(rawConfiguration.get(MAPPINGS_KEY), new TypeReference<HashMap<Long, Mappings>>() {});
			if (mappings.isEmpty()) {
				mappings = new HashMap<>();
			}
		}
		else {
			mappings = new HashMap<>();
		}

		Map<Long, Boolean> displayState;
		if (rawConfiguration.containsKey(DISPLAY_STATE_KEY)) {
			displayState = new ObjectMapper().readValue(rawConfiguration.get(DISPLAY_STATE_KEY), new TypeReference<Map<Long, Boolean>>() {});
		}
		else {
			displayState = new HashMap<>();
		}

		return new PersistedConfiguration(mappings, displayState);
	}

}
