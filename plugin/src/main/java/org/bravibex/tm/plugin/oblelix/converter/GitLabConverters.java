/*
 * Holds static helpers shared by the GitLab converters. It gives null-tolerant Optional extraction
 * of a project id, a group id and the enterprise-edition flag, a factory for
 * InvalidGitLabResponseException, and generic builders that turn any entity into a named reference
 * or a note through supplied extractor functions.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.util.Optional;

import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.controller.dto.GitLabNamedReferenceDto;
import org.bravibex.tm.plugin.oblelix.domain.GitLabNote;
import org.bravibex.tm.plugin.oblelix.exception.InvalidGitLabResponseException;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectIdQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.IsEnterpriseEditionQuery;

public class GitLabConverters {

	/**
	 * Empty when the data, its project or the id is null.
	 */
	public static Optional<String> extractProjectId(@Nullable GetProjectIdQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetProjectIdQuery.Data::project)
			.map(GetProjectIdQuery.Project::id);
	}

	public static Optional<String> extractGroupId(@Nullable GetGroupIdQuery.Data data) {
		return Optional.ofNullable(data)
			.map(GetGroupIdQuery.Data::group)
			.map(GetGroupIdQuery.Group::id);
	}

	public static InvalidGitLabResponseException exception(String message) {
		return new InvalidGitLabResponseException(message);
	}

	public static <T> GitLabNamedReferenceDto extractNamedReference(
		T entity,
		StringPropertyExtractor<T> idExtractor,
		StringPropertyExtractor<T> titleExtractor
	) {
		// A null entity yields null rather than a DTO with empty fields, so callers must handle a
		// null reference.
		if (entity == null) {
			return null;
		}

		return new GitLabNamedReferenceDto(
			idExtractor.extract(entity),
			titleExtractor.extract(entity)
		);
	}

	public static <T> GitLabNote extractGitLabNote(
		T entity,
		ObjectPropertyExtractor<T> idExtractor,
		StringPropertyExtractor<T> bodyExtractor
	) {
		if (entity == null) {
			return null;
		}

		// Only the id and body are filled and the other three fields stay null; the id goes
		// through toString, so a numeric id 42 becomes "42", and a null id throws
		// NullPointerException.
		return new GitLabNote(
			idExtractor.extract(entity).toString(),
			null,
			bodyExtractor.extract(entity),
			null,
			null
		);
	}

	private GitLabConverters() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * Empty when the data, its metadata or the enterprise flag is null.
	 */
	public static Optional<Boolean> extractIsEnterpriseEdition(@Nullable IsEnterpriseEditionQuery.Data data) {
		return Optional.ofNullable(data)
			.map(IsEnterpriseEditionQuery.Data::metadata)
			.map(IsEnterpriseEditionQuery.Metadata::enterprise);
	}
}
