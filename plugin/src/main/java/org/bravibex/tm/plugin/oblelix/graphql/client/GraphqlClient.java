/*
 * Wraps an Apollo GraphQL client whose OkHttp transport adds a bearer token to every request, uses
 * 90-second connect, read and write timeouts and takes an HTTP proxy from JVM system properties.
 * Queries and mutations are enqueued asynchronously, and the calling thread blocks on a
 * CompletableFuture until Apollo answers or fails. executeAndConvert then applies
 * GraphqlQueryOptions to any top-level errors and hands the data, with those errors, to a
 * Converter supplied by the caller. Everything is configured once in the constructor, so the
 * endpoint, token and proxy of an instance are fixed afterwards.
 */
package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlClientException;
import org.bravibex.tm.plugin.oblelix.exception.GraphqlTopLevelErrorsException;

import oblelix.com.apollographql.apollo.ApolloCall;
import oblelix.com.apollographql.apollo.ApolloClient;
import oblelix.com.apollographql.apollo.api.Mutation;
import oblelix.com.apollographql.apollo.api.Operation;
import oblelix.com.apollographql.apollo.api.Query;
import oblelix.com.apollographql.apollo.api.Response;
import oblelix.com.apollographql.apollo.exception.ApolloException;
import oblelix.okhttp3.Interceptor;
import oblelix.okhttp3.OkHttpClient;
import oblelix.org.jetbrains.annotations.NotNull;

public class GraphqlClient {

	public static final Logger LOGGER = LoggerFactory.getLogger(GraphqlClient.class);
	/**
	 * Applied separately to connect, read and write. The blocking get in executeQuery and
	 * executeMutation has no timeout of its own and relies on these.
	 */
	public static final Duration TIMEOUT_DURATION = Duration.ofSeconds(90);
	private final ApolloClient apolloClient;

  public GraphqlClient(String endpoint, String token) {
    this.apolloClient = getApolloClient(endpoint, token);
  }


  public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
    Query<D, T, V> query,
    Converter<T, O> converter,
    GraphqlQueryOptions options) {

    // The error check runs before conversion, so with throwing options the converter is never
    // called for a response that has top-level errors.
    Response<T> response = executeQuery(query);
    checkResponseErrors(response, options);
    T data = response.getData();
    List<oblelix.com.apollographql.apollo.api.Error> topLevelErrors = response.getErrors();
    return converter.convert(data, topLevelErrors);
  }

  public <D extends Operation.Data, T, V extends Operation.Variables, O> O executeAndConvert(
    Mutation<D, T, V> mutation,
    Converter<T, O> converter,
    GraphqlQueryOptions options) {

    Response<T> response = executeMutation(mutation);
    checkResponseErrors(response, options);
    T data = response.getData();
    List<oblelix.com.apollographql.apollo.api.Error> topLevelErrors = response.getErrors();
    return converter.convert(data, topLevelErrors);
  }

  /**
   * Blocks until the call completes. An ApolloException reported through onFailure surfaces as
   * ExecutionException and is logged and wrapped. On an interrupt, the thread's interrupt flag is
   * restored before wrapping, so code further up still sees the interruption.
   */
  public <D extends Operation.Data, T, V extends Operation.Variables> Response<T> executeQuery(Query<D, T, V> query) {

    try {
      return toCompletableFuture(apolloClient.query(query)).get();
    } catch(ExecutionException e) {
      LOGGER.error("Error while executing GraphQL query.", e);
      throw new GraphqlClientException("Error while executing GraphQL query.", e);
    }catch (InterruptedException e) {
      LOGGER.error("Error while executing GraphQL query.", e);
      Thread.currentThread().interrupt();
      throw new GraphqlClientException("Error while executing GraphQL query.", e);
    }
  }


  /**
   * Same blocking and error handling as executeQuery, with mutate instead of query.
   */
  public <D extends Operation.Data, T, V extends Operation.Variables> Response<T> executeMutation(Mutation<D, T, V> mutation) {
    try {
      return toCompletableFuture(apolloClient.mutate(mutation)).get();
    } catch(ExecutionException e) {
      LOGGER.error("Error while executing GraphQL mutation.", e);
      throw new GraphqlClientException("Error while executing GraphQL mutation.", e);
    }catch (InterruptedException e) {
      LOGGER.error("Error while executing GraphQL mutation.", e);
      Thread.currentThread().interrupt();
      throw new GraphqlClientException("Error while executing GraphQL mutation.", e);
    }
  }

  /**
   * Adapts Apollo's callback style. onResponse completes the future with the response, and
   * onFailure completes it exceptionally, so get() rethrows that failure as ExecutionException.
   */
  private static <T> CompletableFuture<Response<T>> toCompletableFuture(@NotNull ApolloCall<T> apolloCall) {
    CompletableFuture<Response<T>> completableFuture = new CompletableFuture<>();

    completableFuture.whenComplete((concreteData, throwable) -> {
      if (completableFuture.isCancelled()) {
        completableFuture.cancel(true);
      }
    });

    apolloCall.enqueue(new ApolloCall.Callback<T>() {

      @Override
      public void onResponse(@NotNull Response<T> response) {
        completableFuture.complete(response);
      }

      @Override
      public void onFailure(@NotNull ApolloException e) {
        completableFuture.completeExceptionally(e);
      }
    });

    return completableFuture;
  }


  /**
   * A null or empty error list passes silently. Otherwise the options decide: either throw
   * GraphqlTopLevelErrorsException with the whole list, or log each message at warn level and
   * continue with whatever data came back.
   */
  private <T> void checkResponseErrors(Response<T> response, GraphqlQueryOptions options) {
    List<oblelix.com.apollographql.apollo.api.Error> graphQlErrors = response.getErrors();
    if(graphQlErrors != null && !graphQlErrors.isEmpty()) {
      if (options.shouldThrowTopLevelErrors()) {
        throw new GraphqlTopLevelErrorsException("GraphQL query executed with top-level errors.", graphQlErrors);
      } else if(LOGGER.isWarnEnabled()) {
        LOGGER.warn("GraphQL query executed with top-level errors :");
        graphQlErrors.forEach(error -> LOGGER.warn(error.getMessage()));
      }
    }
  }

  @FunctionalInterface
  public interface Converter<I, O>{
    O convert(I data, List<oblelix.com.apollographql.apollo.api.Error> topErrors);
  }

  //region Apollo client builder and other utilities
  private ApolloClient getApolloClient(String endpoint, String token) {
    return ApolloClient.builder()
                       .serverUrl(endpoint)
                       .okHttpClient(buildHttpClient(token))
                       .build();
  }

  private OkHttpClient buildHttpClient(String token) {

    return new OkHttpClient().newBuilder()
                             .addInterceptor(addAuthorizationHeader(token))
                             .connectTimeout(TIMEOUT_DURATION)
                             .readTimeout(TIMEOUT_DURATION)
                             .writeTimeout(TIMEOUT_DURATION)
                             .proxy(getProxyConfiguration())
                             .build();
  }

  /**
   * Runs for every request the OkHttp client sends, copying the request with an added
   * Authorization header of the form "Bearer " followed by the token.
   */
  private Interceptor addAuthorizationHeader(String token) {
    return chain -> chain.proceed(chain.request()
                                       .newBuilder()
                                       .addHeader("Authorization", "Bearer " + token)
                                       .build());
  }

  /**
   * Evaluated once, when the client is built, so proxy properties changed later do not affect an
   * existing instance. An https proxy wins over an http one, and both are used as Proxy.Type.HTTP.
   */
  private Proxy getProxyConfiguration() {
    //Try to resolve https proxy first
    Proxy proxy = tryToExtractProxyFromSystemProperties("https");
    //if it wasn't found, try with http
    if(proxy == null) proxy = tryToExtractProxyFromSystemProperties("http");
    //If it wasn't possible to resolve a proxy from system properties, then proceed with no proxy.
    if(proxy == null) proxy = Proxy.NO_PROXY;

    return proxy;
  }

  /**
   * Reads "<prefix>.proxyHost" and "<prefix>.proxyPort". A missing or non-numeric port makes
   * Integer.parseInt throw NumberFormatException, and a port outside 0 to 65535 makes
   * InetSocketAddress throw; both are IllegalArgumentException, so they are logged at trace and
   * null is returned. A blank host also gives null. With the host set and the port "8080", an HTTP
   * proxy on port 8080 is returned.
   */
  private Proxy tryToExtractProxyFromSystemProperties(String protocolPrefix) {
    try {

      String proxyHost = System.getProperty("%s.proxyHost".formatted(protocolPrefix));
      String proxyPort = System.getProperty("%s.proxyPort".formatted(protocolPrefix));

      int parsedPort = Integer.parseInt(proxyPort);

      if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
        SocketAddress address = new InetSocketAddress(proxyHost, parsedPort);
        return new Proxy(Proxy.Type.HTTP, address);
      }

    } catch (IllegalArgumentException ex) {
      LOGGER.trace("Error while extracting proxy properties for protocol '%s'".formatted(protocolPrefix), ex);
    }
    return null;
  }

  //endregion
}
