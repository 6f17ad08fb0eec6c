/*
 * Reads and writes the GitLab settings that a RemoteSynchronisation keeps as a single JSON string
 * in its options. Every reader deserializes that string into a GitLabSynchronisationConfiguration
 * and returns one field, and several readers throw IllegalArgumentException when a required field
 * is null. Every writer deserializes the current options, or starts from an empty configuration
 * when none are stored, then changes fields and serializes the whole object back through
 * setOptions. Instance methods delegate to static overloads that take the entity, and a few take
 * only an id and the raw options string, so callers without a wrapper can read the same values.
 */
package org.bravibex.tm.plugin.oblelix.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.core.foundation.lang.PathUtils;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

/**
 * {@link GitLabRemoteSynchronisation} is a wrapper around a {@link RemoteSynchronisation} instance to provide helper
 * functions specific to GitLab.
 *
 */
public class GitLabRemoteSynchronisation {
	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabRemoteSynchronisation.class);

	/**
	 * The wrapped entity; its options string is where the GitLab settings live, and each setter
	 * replaces that string.
	 */
	private RemoteSynchronisation remoteSynchronisation;

	protected GitLabRemoteSynchronisation() {
	}

	public GitLabRemoteSynchronisation(RemoteSynchronisation remoteSynchronisation) {
		this.remoteSynchronisation = remoteSynchronisation;
	}

	public RemoteSynchronisation getRemoteSynchronisation() {
		return remoteSynchronisation;
	}

	public Long getId() {
		return remoteSynchronisation.getId();
	}

	public Project getProject() {
		return remoteSynchronisation.getProject();
	}

	public String getSynchronisationPath() {
		return getSynchronisationPath(remoteSynchronisation);
	}

	/**
	 * Throws IllegalArgumentException when the stored configuration has no synchronisation path;
	 * otherwise the raw path is passed with the project's name to
	 * PathUtils.appendPathToProjectName, so the result depends on the project the synchronisation
	 * belongs to.
	 */
	public static String getSynchronisationPath(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		String rawPath = conf.getSynchronisationPath();
		if (rawPath == null) {
			throw new IllegalArgumentException("Programmatic error, no synchronisation path for remote sync " +
				remoteSynchronisation.getId());
		}
		return PathUtils.appendPathToProjectName(remoteSynchronisation.getProject().getName(), rawPath);
	}

	/**
	 * Read-modify-write: settings already in the options survive because the whole configuration
	 * is deserialized first and then rewritten; a serialization error surfaces as
	 * JsonProcessingException, which is an IOException.
	 */
	public void setSynchronisationPath(String synchronisationPath) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSynchronisationPath(synchronisationPath);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	/**
	 * Only the writers come through here: a null options string yields a fresh configuration, with
	 * every field null or false, so the first setter on a new synchronisation works. The readers
	 * deserialize directly and have no such fallback.
	 */
	private GitLabSynchronisationConfiguration getConfForUpdate() {
		if (remoteSynchronisation.getOptions() == null) {
			return new GitLabSynchronisationConfiguration();
		}
		return getDeserializedOptions();
	}

	private GitLabSynchronisationConfiguration getDeserializedOptions() {
		return getDeserializedOptions(remoteSynchronisation);
	}

	private static GitLabSynchronisationConfiguration getDeserializedOptions(
		RemoteSynchronisation remoteSynchronisation) {
		return getDeserializedOptions(remoteSynchronisation.getId(), remoteSynchronisation.getOptions());
	}

	/**
	 * Public so that callers holding only an id and a raw JSON string can parse the settings; the
	 * id is used only in the log message. Malformed JSON is logged and rethrown as an unchecked
	 * IllegalArgumentException that wraps the IOException.
	 */
	public static GitLabSynchronisationConfiguration getDeserializedOptions(Long remoteSyncId,
																			String synchronisationOptions) {

		try {
			return new ObjectMapper().readValue(synchronisationOptions, GitLabSynchronisationConfiguration.class);
		} catch (IOException ioException) {
			// The guard skips building the formatted message when error logging is off.
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Could not deserialize options for gitlab synchronisation %d".formatted(remoteSyncId));
			}
			throw new IllegalArgumentException(ioException);
		}
	}

	public String getPerimeter() {
		return getPerimeter(remoteSynchronisation);
	}

	/**
	 * Unlike the path getters, this returns the perimeter exactly as stored, with no project-name
	 * prefix; a null perimeter raises IllegalArgumentException.
	 */
	public static String getPerimeter(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		String perimeter = conf.getPerimeter();
		if (perimeter == null) {
			throw new IllegalArgumentException("Programmatic error, no parameter in remote synchronisation " +
				remoteSynchronisation.getId());
		}
		return perimeter;
	}

	public void setPerimeter(String perimeter) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setPerimeter(perimeter);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public List<SynchronisationFilterValue> getFilterValues() {
		return getFilterValues(remoteSynchronisation);
	}

	/**
	 * Strict variant: a missing filter list throws, while getFilterValuesForDto returns an empty
	 * list for the same input, so choose by whether absence is an error for the caller.
	 */
	public static List<SynchronisationFilterValue> getFilterValues(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		List<SynchronisationFilterValue> filterValues = conf.getFilterValues();
		if (filterValues == null) {
			throw new IllegalArgumentException("Programmatic error, no filter values for remote sync " +
				remoteSynchronisation.getId());
		}
		return filterValues;
	}

	/**
	 * Returns the freshly deserialized list when present, or a new empty ArrayList when the JSON
	 * has no filterValues key.
	 */
	public static List<SynchronisationFilterValue> getFilterValuesForDto(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		List<SynchronisationFilterValue> filters = conf.getFilterValues();
		if (filters == null) {
			return new ArrayList<>();
		}
		return filters;
	}

	/**
	 * Applies the same empty-list fallback as getFilterValuesForDto to the sprint filters;
	 * getSprintFilterValues is the throwing counterpart.
	 */
	public static List<SynchronisationFilterValue> getSprintFilterValuesForDto(
		RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		List<SynchronisationFilterValue> sprintFilters = conf.getSprintFilterValues();
		if (sprintFilters == null) {
			return new ArrayList<>();
		}
		return sprintFilters;
	}

	public static List<SynchronisationFilterValue> getSprintFilterValues(RemoteSynchronisation remoteSynchronisation) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSynchronisation);
		List<SynchronisationFilterValue> sprintFilters = conf.getSprintFilterValues();
		if (sprintFilters == null) {
			throw new IllegalArgumentException("Programmatic error, no filter values for remote sync " +
				remoteSynchronisation.getId());
		}
		return sprintFilters;
	}

	public void setFilterValues(List<SynchronisationFilterValue> filterValues) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setFilterValues(filterValues);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public void setSprintFilterValues(List<SynchronisationFilterValue> sprintFilterValues) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSprintFilterValues(sprintFilterValues);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public SyncedRequirementHierarchy getSyncedRequirementHierarchy() {
		return getSyncedRequirementHierarchy(remoteSynchronisation);
	}

	/**
	 * The hierarchy is stored as an enum constant name. Enum.valueOf throws NullPointerException
	 * when none is stored and IllegalArgumentException when the name matches no
	 * SyncedRequirementHierarchy constant.
	 */
	public static SyncedRequirementHierarchy getSyncedRequirementHierarchy(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		String hierarchy = conf.getHierarchy();
		return SyncedRequirementHierarchy.valueOf(hierarchy);
	}

	/**
	 * Stores hierarchy.name(), the form that getSyncedRequirementHierarchy parses back; a null
	 * hierarchy fails with NullPointerException before the options change.
	 */
	public void setSyncedRequirementHierarchy(SyncedRequirementHierarchy hierarchy) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setHierarchy(hierarchy.name());
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	/**
	 * Read from the entity itself, not from the JSON options, unlike the sprint select value.
	 */
	public String getSelectValue() {
		return remoteSynchronisation.getSelectValue();
	}

	public boolean isSprintSynchronisationEnable() {
		return isSprintSynchronisationEnable(remoteSynchronisation);
	}

	/**
	 * Returns false when the key is absent, because the configuration field is a primitive
	 * boolean.
	 */
	public static boolean isSprintSynchronisationEnable(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.isSprintSynchronisationEnable();
	}

	public void setSprintSynchronisationEnable(boolean sprintSynchronisationEnable) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSprintSynchronisationEnable(sprintSynchronisationEnable);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public String getSprintSynchronisationPath() {
		return getSprintSynchronisationPath(remoteSynchronisation);
	}


	/**
	 * Mirrors getSynchronisationPath for the sprint path: a null path throws, otherwise the path
	 * is combined with the project name.
	 */
	public static String getSprintSynchronisationPath(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		String rawPath = conf.getSprintSynchronisationPath();
		if (rawPath == null) {
			throw new IllegalArgumentException("Programmatic error, no sprint synchronisation path for remote sync " +
				remoteSync.getId());
		}
		return PathUtils.appendPathToProjectName(remoteSync.getProject().getName(), rawPath);

	}

	public void setSprintSynchronisationPath(String sprintSynchronisationPath) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSprintSynchronisationPath(sprintSynchronisationPath);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public void setSprintRemoteSelectType(String sprintRemoteSelectType) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSprintRemoteSelectType(sprintRemoteSelectType);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public static String getSprintSelectType(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getSprintRemoteSelectType();
	}

	public void setSprintSelectValue(String sprintSelectValue) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSprintSelectValue(sprintSelectValue);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public static String getSprintSelectValue(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getSprintSelectValue();
	}

	/**
	 * These count getters return null until a report has been saved, because the counts are
	 * nullable and left out of the JSON while unset.
	 */
	public static Integer getSynchronizedRequirementsCount(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getSynchronizedRequirementsCount();
	}

	public static Integer getUnprocessedRequirementsCount(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getUnprocessedRequirementsCount();
	}

	public static Integer getSynchronizedSprintTicketsCount(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getSynchronizedSprintTicketsCount();
	}

	public static Integer getUnprocessedSprintTicketsCount(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getUnprocessedSprintTicketsCount();
	}

	public void setStatusLabelEnabled(boolean statusLabelEnabled) throws JsonProcessingException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setStatusLabelEnabled(statusLabelEnabled);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	public static boolean isStatusLabelEnabled(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.isStatusLabelEnabled();
	}

	public static String getStatusLabelPrefix(RemoteSynchronisation remoteSync) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(remoteSync);
		return conf.getStatusLabelPrefix();
	}

	/**
	 * These two overloads take the id and the raw options string directly, for callers that have
	 * the JSON but no RemoteSynchronisation.
	 */
	public static String getStatusLabelPrefix(Long syncId, String configuration) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(syncId, configuration);
		return conf.getStatusLabelPrefix();
	}

	public static boolean isStatusLabelEnabled(Long syncId, String configuration) {
		GitLabSynchronisationConfiguration conf = getDeserializedOptions(syncId, configuration);
		return conf.isStatusLabelEnabled();
	}

	public void setStatusLabelPrefix(String statusLabelPrefix) throws JsonProcessingException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setStatusLabelPrefix(statusLabelPrefix);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	/**
	 * Requirement counts are always copied from the report. Sprint ticket counts are copied only
	 * when the stored configuration already has sprint synchronisation enabled; otherwise the
	 * earlier sprint counts stay as they were. isSprintSynchronisationEnable() deserializes the
	 * options a second time and reads the same stored state as conf.
	 */
	public void setSynchronizedAndUnprocessedCounts(SynchronisationReport report) throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSynchronizedRequirementsCount(report.getSynchronizedRequirementsCount());
		conf.setUnprocessedRequirementsCount(report.getUnprocessedRequirementsCount());
		if (isSprintSynchronisationEnable()) {
			conf.setSynchronizedSprintTicketsCount(report.getSynchronizedSprintTicketsCount());
			conf.setUnprocessedSprintTicketsCount(report.getUnprocessedSprintTicketsCount());
		}
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}

	/**
	 * Sets every sprint field to null or false and writes the result back. Under the
	 * configuration's NON_NULL rule the nulled keys disappear from the JSON, so afterwards the
	 * strict sprint getters throw and the ForDto variant returns an empty list.
	 */
	public void removeSprintSynchronisation() throws IOException {
		GitLabSynchronisationConfiguration conf = getConfForUpdate();
		conf.setSprintSynchronisationEnable(false);
		conf.setSprintSynchronisationPath(null);
		conf.setSprintFilterValues(null);
		conf.setSprintSelectValue(null);
		conf.setSprintRemoteSelectType(null);
		conf.setSynchronizedSprintTicketsCount(null);
		conf.setUnprocessedSprintTicketsCount(null);
		remoteSynchronisation.setOptions(new ObjectMapper().writeValueAsString(conf));
	}
}
