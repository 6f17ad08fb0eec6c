/*
 * Single-method contract that yields an ApolloInterceptor when given an ApolloLogger to use.
 */
package oblelix.com.apollographql.apollo.fetcher;

import oblelix.com.apollographql.apollo.api.internal.ApolloLogger;
import oblelix.com.apollographql.apollo.interceptor.ApolloInterceptor;

public interface ResponseFetcher {
   ApolloInterceptor provideInterceptor(ApolloLogger logger);
}
