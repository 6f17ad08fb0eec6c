package org.bravibex.tm.plugin.oblelix.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bravibex.tm.plugin.oblelix.controller.dto.IterationDto;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.GitLabRemoteSynchronisation;

/**
 * Where a synchronisation puts the requirement of an issue, below its root folder, according to its
 * hierarchy: FLAT in the root folder, ITERATION in a folder per iteration
 * ("Group/yyyy\/MM\/dd - yyyy\/MM\/dd"), MILESTONE in a folder per milestone title, TREE in the
 * folders of the issue's project path below the perimeter ("sub/project" for an issue of
 * "group/sub/project" in perimeter "group"). An issue without iteration, milestone or sub-path
 * goes to the root folder. Paths are '/'-separated; '/' inside a name is escaped as "\/".
 */
public final class SyncedRequirementPathHelper {

	/**
	 * Throwing also blocks instantiation through reflection.
	 */
	private SyncedRequirementPathHelper() {
		throw new IllegalStateException("This class is not meant to be instantiated");
	}

	/**
	 * @return the folders the issues need, relative to the synchronisation path, each once; empty for
	 * a FLAT hierarchy
	 */
	public static Set<String> getTargetPaths(GitLabRemoteSynchronisation synchronisation, List<GitLabIssue> gitLabIssues) {
		// A LinkedHashSet keeps first-seen order and drops repeats, so issues in iterations A, B,
		// A give [A, B].
		Set<String> paths = new LinkedHashSet<>();
		gitLabIssues.stream()
			.map(issue -> getRelativeGroupFolderPath(synchronisation, issue))
			.filter(Objects::nonNull)
			.forEach(paths::add);
		return paths;
	}

	/**
	 * @return the absolute path of the folder holding the issue's requirement: the root folder path,
	 * followed by the issue's group folder when it has one
	 */
	public static String buildGroupFolderPath(GitLabRemoteSynchronisation synchronisation, GitLabIssue gitLabIssue, String rootFolderPath) {
		String relativePath = getRelativeGroupFolderPath(synchronisation, gitLabIssue);
		// For example, root "/P/Sync" and relative "sub/project" give "/P/Sync/sub/project". With
		// no group folder the root path is returned as is, with no trailing '/'.
		return relativePath == null ? rootFolderPath : rootFolderPath + "/" + relativePath;
	}

	/**
	 * @return the absolute path of the issue's requirement: its group folder path followed by the
	 * already escaped requirement name
	 */
	public static String buildRequirementPath(GitLabRemoteSynchronisation synchronisation, GitLabIssue gitLabIssue,
											  String escapedVersionName, String rootFolderPath) {
		return buildGroupFolderPath(synchronisation, gitLabIssue, rootFolderPath) + "/" + escapedVersionName;
	}

	/**
	 * @return the issue's group folder relative to the root folder, or null for the root folder itself
	 */
	private static String getRelativeGroupFolderPath(GitLabRemoteSynchronisation synchronisation, GitLabIssue issue) {
		// The switch expression covers every hierarchy and has no default, so a new constant fails
		// compilation until it is handled here. A null hierarchy throws NullPointerException.
		return switch (synchronisation.getSyncedRequirementHierarchy()) {
			case ITERATION -> getIterationFolderPath(issue.getIteration());
			// A blank milestone title sends the issue to the root folder instead of producing a
			// folder with an empty name.
			case MILESTONE -> issue.getMilestone() == null ? null : blankToNull(issue.getMilestone().getTitleForPath());
			case TREE -> getTreeFolderPath(synchronisation.getPerimeter(), issue.getReference());
			case FLAT -> null;
		};
	}

	/**
	 * An iteration lacking its cadence or a date has no folder.
	 */
	private static String getIterationFolderPath(IterationDto iteration) {
		if (iteration == null || iteration.getIterationGroup() == null || iteration.getStartDate() == null
			|| iteration.getDueDate() == null) {
			return null;
		}
		return iteration.getIterationFolderPath();
	}

	/**
	 * The project path of the issue ("group/sub/project" from the reference "group/sub/project#12")
	 * below the perimeter; null when the issue belongs to the perimeter project itself or is outside
	 * the perimeter.
	 */
	private static String getTreeFolderPath(String perimeter, String reference) {
		if (reference == null || reference.indexOf('#') < 0) {
			return null;
		}
		String projectPath = reference.substring(0, reference.indexOf('#'));
		// The trailing '/' keeps a perimeter from matching a sibling whose name merely starts the
		// same way: perimeter "group" does not take "groupx/p", since "groupx/p" does not start
		// with "group/". A perimeter that already ends in '/' is not doubled.
		String prefix = perimeter.endsWith("/") ? perimeter : perimeter + "/";
		if (!projectPath.startsWith(prefix)) {
			return null;
		}
		// If nothing is left after the prefix, the issue goes to the root folder.
		return blankToNull(projectPath.substring(prefix.length()));
	}

	private static String blankToNull(String value) {
		return value == null || value.isBlank() ? null : value;
	}
}
