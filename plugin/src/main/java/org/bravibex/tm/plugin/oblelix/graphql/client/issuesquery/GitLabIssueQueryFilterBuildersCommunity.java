package org.bravibex.tm.plugin.oblelix.graphql.client.issuesquery;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.adapter.IssuesQueryBuilderAdapterCommunity;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IssuableState;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IssueType;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.MilestoneWildcardId;

/**
 * Turns the stored filter values of a synchronisation into the variables of a Community issue query.
 * Filters that only exist on Enterprise Edition (weight, iteration, epic) are left out.
 */
public final class GitLabIssueQueryFilterBuildersCommunity {

	private GitLabIssueQueryFilterBuildersCommunity() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * Sets on the adapter one variable per filter value that holds at least one value. A null list sets
	 * nothing. Values that match no GitLab value (state, type) are dropped.
	 */
	public static void appendFilters(IssuesQueryBuilderAdapterCommunity<?> adapter, List<SynchronisationFilterValue> filterValues) {
		if (filterValues == null) {
			return;
		}
		for (SynchronisationFilterValue filterValue : filterValues) {
			// Null and blank strings are already dropped here, so a filter holding only blanks
			// sets no variable.
			List<String> values = values(filterValue);
			if (!values.isEmpty()) {
				appendCommunityFilter(adapter, filterValue.getId(), values);
			}
		}
	}

	/**
	 * Sets the variable of one filter available on every edition; returns false when the filter id is
	 * not one of them.
	 */
	static boolean appendCommunityFilter(IssuesQueryBuilderAdapterCommunity<?> adapter, String filterId, List<String> values) {
		// Ids match enum names exactly and case-sensitively; a null or unknown id gives null and
		// sets nothing.
		SynchronisationFilterValueId id = filterId(filterId);
		if (id == null) {
			return false;
		}
		switch (id) {
			// Author and search take a single value, so only the first kept value is used and the
			// rest are ignored.
			case AUTHOR -> adapter.authorUsername(values.getFirst());
			case ASSIGNEES -> adapter.assigneeUsernames(values);
			case TITLE_AND_DESCRIPTION -> adapter.search(values.getFirst());
			case LABEL -> adapter.labelName(values);
			case STATE -> {
				// The value is lower-cased before lookup, so its stored case does not matter. An
				// unknown state sets no variable.
				IssuableState state = IssuableState.safeValueOf(values.getFirst().toLowerCase(Locale.ROOT));
				if (state != IssuableState.$UNKNOWN) {
					adapter.state(state);
				}
			}
			case TYPE -> {
				// Values are upper-cased before lookup, and unknown types are dropped.
				List<IssueType> types = values.stream()
					.map(value -> IssueType.safeValueOf(value.toUpperCase(Locale.ROOT)))
					.filter(type -> type != IssueType.$UNKNOWN)
					.toList();
				// When every value was unknown, no type variable is set, rather than an empty
				// list.
				if (!types.isEmpty()) {
					adapter.types(types);
				}
			}
			case MILESTONE -> {
				// GitLab refuses a milestone title together with a milestone wildcard: a wildcard wins.
				Optional<MilestoneWildcardId> wildcard = values.stream()
					.map(value -> MilestoneWildcardId.safeValueOf(value))
					.filter(value -> value != MilestoneWildcardId.$UNKNOWN)
					.findFirst();
				// Wildcards are matched as stored, with no case change. Only the first one is
				// sent, and all titles and any further wildcards are dropped.
				if (wildcard.isPresent()) {
					adapter.milestoneWildcardId(wildcard.get());
				} else {
					adapter.milestoneTitle(values);
				}
			}
			// Enterprise-only ids such as weight, iteration and epic end here. The false result
			// lets the Premium builder handle them.
			default -> {
				return false;
			}
		}
		return true;
	}

	/**
	 * Never returns null: a null filter value gives an empty list, which callers treat as "set
	 * nothing".
	 */
	static List<String> values(SynchronisationFilterValue filterValue) {
		if (filterValue == null) {
			return List.of();
		}
		return filterValue.getStringValues().stream()
			.filter(Objects::nonNull)
			.filter(value -> !value.isBlank())
			.toList();
	}

	/**
	 * This scan is used instead of valueOf so that a null or unknown id gives null rather than
	 * throwing.
	 */
	static SynchronisationFilterValueId filterId(String filterId) {
		for (SynchronisationFilterValueId id : SynchronisationFilterValueId.values()) {
			if (id.name().equals(filterId)) {
				return id;
			}
		}
		return null;
	}
}
