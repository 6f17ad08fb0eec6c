/* Stand-in for the test-management host: JSON helper of the host's web layer. */
package org.bravibex.tm.web.backend.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Serialises objects to JSON with Jackson.
 */
public final class JsonHelper {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonHelper() {
	}

	/**
	 * The JSON text of the object.
	 *
	 * @throws IllegalArgumentException when the object cannot be serialised
	 */
	public static String serialize(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot serialise " + value, e);
		}
	}
}
