/*
 * Converts GitLab GraphQL project-milestone and group-milestone responses into MilestoneDto lists.
 * Each public method unwraps the nullable response chain with Optional, yields an empty list when
 * any level is null, and otherwise maps every node in order. For each node, the start and due
 * dates are parsed through DateConverter. A separate upcoming flag is computed locally by parsing
 * the start date with a per-thread yyyy-MM-dd formatter and comparing it to the current time.
 */
package org.bravibex.tm.plugin.oblelix.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.bravibex.tm.plugin.oblelix.controller.dto.MilestoneDto;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetGroupMilestonesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.GetProjectMilestonesQuery;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneStateEnum;

public class GitLabMilestoneConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabMilestoneConverter.class);
	/**
	 * SimpleDateFormat is not thread-safe, so each thread calling isUpcoming has its own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

	/**
	 * Throws to block instantiation, including through reflection.
	 */
	private GitLabMilestoneConverter() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	public static List<MilestoneDto> convertProjectMilestones(@Nullable GetProjectMilestonesQuery.Data projectMilestonesData) {
		List<GetProjectMilestonesQuery.Node> nodes = Optional.ofNullable(projectMilestonesData)
			.map(GetProjectMilestonesQuery.Data::project)
			.map(GetProjectMilestonesQuery.Project::milestones)
			.map(GetProjectMilestonesQuery.Milestones::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabMilestoneConverter::convertOneProjectMilestone)
			.collect(Collectors.toList());
	}

	private static MilestoneDto convertOneProjectMilestone(GetProjectMilestonesQuery.Node node) {
		// The flag is computed from the raw start value, not from the date that retrieveDate
		// produces.
		boolean upcoming = isUpcoming(node.state(), node.expired(), node.startDate());
		return new MilestoneDto(
			node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.state(),
			upcoming,
			node.expired());
	}

	/**
	 * Follows the same flow as convertProjectMilestones, using the group query's types.
	 */
	public static List<MilestoneDto> convertGroupMilestones(@Nullable GetGroupMilestonesQuery.Data groupMilestonesData) {
		List<GetGroupMilestonesQuery.Node> nodes = Optional.ofNullable(groupMilestonesData)
			.map(GetGroupMilestonesQuery.Data::group)
			.map(GetGroupMilestonesQuery.Group::milestones)
			.map(GetGroupMilestonesQuery.Milestones::nodes)
			.orElse(Collections.emptyList());
		return nodes.stream()
			.map(GitLabMilestoneConverter::convertOneGroupMilestone)
			.collect(Collectors.toList());
	}

	private static MilestoneDto convertOneGroupMilestone(GetGroupMilestonesQuery.Node node) {
		boolean upcoming = isUpcoming(node.state(), node.expired(), node.startDate());
		return new MilestoneDto(
			node.id(),
			node.title(),
			retrieveDate(node.startDate()),
			retrieveDate(node.dueDate()),
			node.state(),
			upcoming,
			node.expired());
	}

	/**
	 * A milestone is upcoming if it is active, not expired, and has a start date after the current time.
	 */
	private static boolean isUpcoming(MilestoneStateEnum state, boolean expired, Object gitLabStartDate) {
		// A milestone without a start date is never upcoming, whatever its state.
		if (Objects.isNull(gitLabStartDate)) {
			return false;
		}
		if (!expired && state == MilestoneStateEnum.ACTIVE) {
			try {
				// The date is parsed as midnight in the JVM's default time zone, so a milestone
				// starting today is already past and not upcoming. SimpleDateFormat.parse reads
				// only the leading text, so anything after the date is ignored.
				final Date startDate = formatter.get().parse(gitLabStartDate.toString());
				return startDate.after(new Date());
			} catch (ParseException e) {
				// An unparseable start date only logs at debug level and reports not upcoming, so
				// one bad value cannot fail the whole list.
				LOGGER.debug("The date {} could not be parsed", gitLabStartDate, e);
				return false;
			}
		}
		return false;
	}

	/** Converts a date object from GraphQL to a date. If the date object is null, null is returned */
	private static Date retrieveDate(Object date) {
		return date != null ? DateConverter.parseDate(date.toString()) : null;
	}
}
