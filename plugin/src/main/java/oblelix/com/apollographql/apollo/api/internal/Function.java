/*
 * Generic single-argument mapping from a non-null input to a non-null result.
 */
package oblelix.com.apollographql.apollo.api.internal;

import oblelix.org.jetbrains.annotations.NotNull;

public interface Function<T, R> {
   @NotNull
   R apply(@NotNull T t);
}
