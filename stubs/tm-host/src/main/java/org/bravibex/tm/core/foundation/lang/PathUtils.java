/* Stand-in for the test-management host: helpers for library paths. */
package org.bravibex.tm.core.foundation.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Library paths have the form {@code /<project>/<folder>/.../<node>}. A {@code /} inside a name is written
 * {@code \/}; only an unescaped {@code /} separates names, and empty names (from {@code //}) are ignored.
 */
public final class PathUtils {

	private PathUtils() {
	}

	/**
	 * The absolute path of a path given relative to the project: {@code ("P", "a/b")} and
	 * {@code ("P", "/a/b")} both give {@code "/P/a/b"}.
	 */
	public static String appendPathToProjectName(String projectName, String path) {
		String relative = path == null ? "" : path;
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		return "/" + escape(projectName) + "/" + relative;
	}

	/**
	 * Escapes the {@code /} of a name so that it stays one path element.
	 */
	public static String escape(String name) {
		return name.replace("/", "\\/");
	}

	/**
	 * The names of a path, unescaped, split on unescaped {@code /} only: {@code "/P/a\/b/c"} gives
	 * {@code [P, a/b, c]}.
	 */
	public static List<String> splitPath(String path) {
		List<String> names = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '\\' && i + 1 < path.length() && path.charAt(i + 1) == '/') {
				current.append('/');
				i++;
			} else if (c == '/') {
				addName(names, current);
			} else {
				current.append(c);
			}
		}
		addName(names, current);
		return names;
	}

	private static void addName(List<String> names, StringBuilder current) {
		if (!current.isEmpty()) {
			names.add(current.toString());
			current.setLength(0);
		}
	}
}
