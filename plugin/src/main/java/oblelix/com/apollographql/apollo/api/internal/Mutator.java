/*
 * Callback that receives one value of type T and returns nothing.
 */
package oblelix.com.apollographql.apollo.api.internal;

public interface Mutator<T> {
   void accept(T property);
}
