/*
 * Converts GitLab GraphQL project-member and group-member responses into GitLabUserDto lists. Each
 * public method unwraps the nullable response chain with Optional and converts each member node.
 * Members whose user is null are dropped, so the result can be shorter than the node list. A node
 * without an id aborts the whole conversion with IllegalArgumentException. The displayed name
 * combines the user's name and username.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabUserDto;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupMembersQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectMembersQuery;

public class GitLabMemberConverter {

	private GitLabMemberConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	public static List<GitLabUserDto> convertProjectGitLabUsers(@Nullable GetProjectMembersQuery.Data projectMembersData) {
		List<GetProjectMembersQuery.Node> nodes = Optional.ofNullable(projectMembersData)
			.map(GetProjectMembersQuery.Data::project)
			.map(GetProjectMembersQuery.Project::projectMembers)
			.map(GetProjectMembersQuery.ProjectMembers::nodes)
			.orElse(Collections.emptyList());
		// The null filter removes members that convertOneProjectMember skipped because they have
		// no user.
		return nodes.stream()
			.map(GitLabMemberConverter::convertOneProjectMember)
			.filter(gitLabUserDto -> gitLabUserDto != null)
			.collect(Collectors.toList());
	}

	/**
	 * Returns null instead of a DTO when the member has no user, so the caller must filter it out.
	 */
	private static GitLabUserDto convertOneProjectMember(GetProjectMembersQuery.Node node) {
		if (node.id() == null) {
			throw new IllegalArgumentException("Received malformed project members data.");
		}
		var user = node.user();
		if (user == null) {
			return null;
		}
		return new GitLabUserDto(user.username(), getDisplayedName(user.name(), user.username()));
	}

	public static List<GitLabUserDto> convertGroupGitLabUsers(@Nullable GetGroupMembersQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupMembersQuery.Data::group)
			.map(GetGroupMembersQuery.Group::groupMembers)
			.map(GetGroupMembersQuery.GroupMembers::nodes)
			.orElse(Collections.emptyList())
			.stream()
			.map(GitLabMemberConverter::convertOneGroupMember)
			.filter(gitLabUserDto -> gitLabUserDto != null)
			.collect(Collectors.toList());
	}

	private static GitLabUserDto convertOneGroupMember(GetGroupMembersQuery.Node node) {
		if (node.id() == null) {
			throw new IllegalArgumentException("Received malformed group members data.");
		}
		var user = node.user();
		if (user == null) {
			return null;
		}
		return new GitLabUserDto(user.username(), getDisplayedName(user.name(), user.username()));
	}

	/**
	 * Formats as the name followed by the username in parentheses, e.g. name N and username u give
	 * N (u); a null name is rendered as the text null.
	 */
	private static String getDisplayedName(String name, String username) {
		return "%s (%s)".formatted(name, username);
	}
}
