package org.bravibex.tm.plugin.oblelix.controller.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Label mappings that a sprint synchronisation keeps beside its options, stored per
 * synchronisation id in the project's plug-in configuration (see PersistedConfiguration). Plain
 * bean, so that it survives a round trip through a default ObjectMapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mappings {

	/**
	 * Starts with empty labels. setLabels accepts null, which isEmptyOrNull treats as empty.
	 */
	private Labels labels = new Labels();

	public Labels getLabels() {
		return labels;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}

	/**
	 * @return true when there is no mapping or when it holds no label
	 */
	public static boolean isEmptyOrNull(Mappings mappings) {
		return mappings == null || mappings.labels == null || mappings.labels.isEmpty();
	}

	/**
	 * GitLab labels sorted into plain labels and scoped labels ("scope::value"), the latter grouped
	 * by scope.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Labels {

		private static final String SCOPE_SEPARATOR = "::";

		private List<String> plainLabels = new ArrayList<>();

		/**
		 * LinkedHashMap keeps scopes in the order in which their first label appears.
		 */
		private Map<String, List<String>> scopedLabels = new LinkedHashMap<>();

		/**
		 * Sorts the given label titles. A scoped label is grouped under the text before its last
		 * "::", as GitLab does; a null list gives empty labels.
		 */
		public static Labels createLabelsFromList(List<String> labelTitles) {
			Labels labels = new Labels();
			if (labelTitles == null) {
				return labels;
			}
			// Titles must be non-null, because lastIndexOf is called on each one.
			for (String title : labelTitles) {
				// The last separator decides the scope: "a::b::c" goes under scope "a::b". The
				// full title, not only the value, is stored in the scope's list.
				int separatorIndex = title.lastIndexOf(SCOPE_SEPARATOR);
				// Greater than 0, not at least 0. A title such as "::x" has an empty scope and
				// stays a plain label, as does any title without "::".
				if (separatorIndex > 0) {
					labels.scopedLabels.computeIfAbsent(title.substring(0, separatorIndex), scope -> new ArrayList<>())
						.add(title);
				} else {
					labels.plainLabels.add(title);
				}
			}
			return labels;
		}

		public List<String> getPlainLabels() {
			return plainLabels;
		}

		public void setPlainLabels(List<String> plainLabels) {
			this.plainLabels = plainLabels == null ? new ArrayList<>() : plainLabels;
		}

		public Map<String, List<String>> getScopedLabels() {
			return scopedLabels;
		}

		public void setScopedLabels(Map<String, List<String>> scopedLabels) {
			this.scopedLabels = scopedLabels == null ? new LinkedHashMap<>() : scopedLabels;
		}

		boolean isEmpty() {
			return plainLabels.isEmpty() && scopedLabels.isEmpty();
		}
	}
}
