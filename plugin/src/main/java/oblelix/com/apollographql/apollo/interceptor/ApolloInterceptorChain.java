/*
 * Chain contract: forwards an interceptor request asynchronously on a given executor with a
 * callback, and supports disposal.
 */
package oblelix.com.apollographql.apollo.interceptor;

import java.util.concurrent.Executor;

import oblelix.org.jetbrains.annotations.NotNull;

public interface ApolloInterceptorChain {
   void proceedAsync(@NotNull ApolloInterceptor.InterceptorRequest request, @NotNull Executor dispatcher, @NotNull ApolloInterceptor.CallBack callBack);

   void dispose();
}
