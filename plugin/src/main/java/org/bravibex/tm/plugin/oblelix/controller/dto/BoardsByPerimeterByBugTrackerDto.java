/*
 * Stores board references in a two-level map, keyed first by bug tracker ID and then by perimeter
 * string. `getBoards` reads one cell, and `setBoards` creates the inner map when it is first
 * needed.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardsByPerimeterByBugTrackerDto {

	private Map<Long, Map<String, List<GitLabNamedReferenceDto>>> dataMap = new HashMap<>();

	public Map<Long, Map<String, List<GitLabNamedReferenceDto>>> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<Long, Map<String, List<GitLabNamedReferenceDto>>> dataMap) {
		this.dataMap = dataMap;
	}

	/**
	 * Throws if the tracker ID has no entry, but returns null if the tracker is known and the
	 * perimeter is not.
	 */
	public List<GitLabNamedReferenceDto> getBoards(Long bugTrackerId, String perimeter) {
		Map<String, List<GitLabNamedReferenceDto>> boardsByPerimeter = dataMap.get(bugTrackerId);
		if (boardsByPerimeter == null) {
			throw new IllegalArgumentException("The data does not contain an entry for bugtracker with ID " + bugTrackerId);
		}
		return boardsByPerimeter.get(perimeter);
	}

	public void setBoards(Long bugTrackerId, String perimeter, List<GitLabNamedReferenceDto> boards) {
		// `getOrDefault` does not insert the new inner map, so the `put` below is needed to keep a
		// freshly created map. Setting the same perimeter twice replaces the earlier list.
		Map<String, List<GitLabNamedReferenceDto>> boardsByPerimeter = dataMap.getOrDefault(bugTrackerId, new HashMap<>());
		boardsByPerimeter.put(perimeter, boards);
		dataMap.put(bugTrackerId, boardsByPerimeter);
	}

}
