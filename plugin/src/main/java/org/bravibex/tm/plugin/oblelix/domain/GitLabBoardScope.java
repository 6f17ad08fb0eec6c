package org.bravibex.tm.plugin.oblelix.domain;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;

/**
 * The scope configured on a GitLab (Premium) board, which restricts the issues shown in each of its
 * lists. A reference with a null id means the scope is not set on that attribute; for the assignee,
 * id is the username and title the display name. labels holds label titles; weight is null when
 * unset.
 */
public record GitLabBoardScope(GitLabNamedReferenceDto milestone, GitLabNamedReferenceDto iteration, List<String> labels,
							   GitLabNamedReferenceDto assignee, Integer weight) {
}
