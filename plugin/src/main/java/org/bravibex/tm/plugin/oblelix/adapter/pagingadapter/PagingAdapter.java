package org.bravibex.tm.plugin.oblelix.adapter.pagingadapter;

import org.springframework.lang.Nullable;

import oblelix.com.apollographql.apollo.api.Operation;
import oblelix.com.apollographql.apollo.api.Query;

/**
 * Drives the paging of one cursor-paged GraphQL query: builds the query of the page after a cursor
 * and reads the paging information back from a page's data.
 *
 * @param <D> the query's data type
 * @param <T> the data type handed to converters (the same as D for generated queries)
 * @param <V> the query's variables type
 */
public interface PagingAdapter<D extends Operation.Data, T, V extends Operation.Variables> {

	/**
	 * @param cursor the end cursor of the previous page, or null for the first page
	 * @param pageSize the maximum number of items of the page
	 * @return the query of the page following the cursor
	 */
	Query<D, T, V> getAfterCursorQuery(@Nullable String cursor, int pageSize);

	/**
	 * @return true when the page's data says another page follows; false for null data (a page that
	 * came back with errors only) or missing page information
	 */
	boolean hasNextPage(@Nullable T data);

	/**
	 * @return the cursor to fetch the next page with, or null when there is no next page or no data
	 */
	@Nullable
	String getEndCursor(@Nullable T data);
}
