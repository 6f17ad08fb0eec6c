package oblelix.com.apollographql.apollo.api.internal;

import oblelix.org.jetbrains.annotations.NotNull;

/**
 * Callback that consumes a non-null value and returns nothing.
 */
public interface Action<T> {
   /**
    * Applies action on the passed {@code value}.
    *
    * @param value value to be used in 'apply' action.
    */
   void apply(@NotNull T value);
}
