package org.bravibex.tm.plugin.oblelix.graphql.client.issuesquery;

import java.util.List;
import java.util.Optional;

import org.bravibex.tm.plugin.oblelix.adapter.IssuesQueryBuilderAdapterPremium;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValue;
import org.bravibex.tm.plugin.oblelix.domain.SynchronisationFilterValueId;
import org.bravibex.tm.plugin.oblelix.graphql.generated.type.IterationWildcardId;

/**
 * Turns the stored filter values of a synchronisation into the variables of a Premium issue query:
 * the filters of every edition plus weight, iteration and epic.
 */
public final class GitLabIssueQueryFilterBuildersPremium {

	private GitLabIssueQueryFilterBuildersPremium() {
		throw new IllegalStateException("This class is not meant to be instantiated.");
	}

	/**
	 * Sets on the adapter one variable per filter value that holds at least one value. A null list sets
	 * nothing.
	 */
	public static void appendFilters(IssuesQueryBuilderAdapterPremium<?> adapter, List<SynchronisationFilterValue> filterValues) {
		if (filterValues == null) {
			return;
		}
		for (SynchronisationFilterValue filterValue : filterValues) {
			List<String> values = GitLabIssueQueryFilterBuildersCommunity.values(filterValue);
			// Empty filters are skipped. A filter every edition knows is set by the Community
			// builder and also skipped, so only Enterprise ids reach the checks below.
			if (values.isEmpty() || GitLabIssueQueryFilterBuildersCommunity.appendCommunityFilter(adapter, filterValue.getId(), values)) {
				continue;
			}
			// An id that is none of weight, iteration or epic sets nothing.
			if (SynchronisationFilterValueId.WEIGHT.name().equals(filterValue.getId())) {
				// Weight takes a single value: only the first kept value is sent.
				adapter.weight(values.getFirst());
			} else if (SynchronisationFilterValueId.ITERATION.name().equals(filterValue.getId())) {
				appendIterationFilter(adapter, values);
			} else if (SynchronisationFilterValueId.EPIC.name().equals(filterValue.getId())) {
				adapter.epicId(toEpicId(values.getFirst()));
			}
		}
	}

	/**
	 * GitLab refuses iteration ids together with an iteration wildcard: a wildcard (CURRENT, ANY, NONE)
	 * wins over the global ids.
	 */
	private static void appendIterationFilter(IssuesQueryBuilderAdapterPremium<?> adapter, List<String> values) {
		// Wildcards are matched exactly as stored, with no case change; any other value is treated
		// as an iteration id.
		Optional<IterationWildcardId> wildcard = values.stream()
			.map(value -> IterationWildcardId.safeValueOf(value))
			.filter(value -> value != IterationWildcardId.$UNKNOWN)
			.findFirst();
		if (wildcard.isPresent()) {
			adapter.iterationWildcardId(wildcard.get());
		} else {
			adapter.iterationId(values);
		}
	}

	/**
	 * The issue filter takes the epic's numeric id: "gid://gitlab/Epic/12" gives "12". Any other value
	 * (a numeric id, "none", "any") is passed as it is.
	 */
	private static String toEpicId(String value) {
		// Only the prefix is checked, so a global id of any type is cut to its last segment.
		return value.startsWith("gid://") ? value.substring(value.lastIndexOf('/') + 1) : value;
	}
}
