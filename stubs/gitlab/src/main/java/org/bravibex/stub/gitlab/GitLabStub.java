// Stand-in for GitLab: an HTTP server answering POST /api/graphql from a data file.
package org.bravibex.stub.gitlab;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The GitLab stand-in: serves {@code POST /api/graphql} (JSON body {@code {query, variables, operationName}}) on
 * the loopback address, for requests that carry {@code Authorization: Bearer <the data file's token>} (others get
 * HTTP 401). Started from the command line with a port and a data file, or from tests:
 * <pre>
 * try (GitLabStub gitLab = GitLabStub.start(Path.of("sample-data.json"))) {   // a free port
 *     String serverUrl = gitLab.getUrl();                                     // http://localhost:PORT
 *     gitLab.replaceData(otherData);
 * }
 * </pre>
 */
public final class GitLabStub implements AutoCloseable {

	private static final String SCHEMA_RESOURCE = "/gitlab-stub/schema.sdl";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String SCHEMA = readSchema();

	private final HttpServer server;
	private volatile GitLabGraph graph;

	private GitLabStub(int port, GitLabData data) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		try {
			replaceData(data);
		} catch (RuntimeException badData) {
			server.stop(0);
			throw badData;
		}
		server.createContext("/api/graphql", this::handle);
		server.start();
	}

	/**
	 * Starts the stand-in on a port (0 for a free one) with a data file.
	 *
	 * @throws IOException when the port cannot be bound or the file cannot be read as data
	 * @throws IllegalArgumentException when the data has no token or refers to something it does not hold
	 */
	public static GitLabStub start(int port, Path dataFile) throws IOException {
		try (InputStream in = Files.newInputStream(dataFile)) {
			return new GitLabStub(port, GitLabData.read(in));
		}
	}

	/** Starts the stand-in on a free port; see {@link #start(int, Path)}. */
	public static GitLabStub start(Path dataFile) throws IOException {
		return start(0, dataFile);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The server URL to configure in the plug-in, without trailing slash: {@code http://localhost:PORT}. */
	public String getUrl() {
		return "http://localhost:" + getPort();
	}

	/** The token the requests must carry. */
	public String getToken() {
		return graph.token();
	}

	/**
	 * Answers from now on from other data (notes created so far are dropped with the old data).
	 *
	 * @throws IOException when the file cannot be read as data
	 * @throws IllegalArgumentException when the data has no token or refers to something it does not hold
	 */
	public void replaceData(Path dataFile) throws IOException {
		try (InputStream in = Files.newInputStream(dataFile)) {
			replaceData(in);
		}
	}

	/**
	 * Answers from now on from data read from a stream, which is not closed.
	 *
	 * @throws IOException when the stream cannot be read as data
	 * @throws IllegalArgumentException when the data has no token or refers to something it does not hold
	 */
	public void replaceData(InputStream data) throws IOException {
		replaceData(GitLabData.read(data));
	}

	private void replaceData(GitLabData data) {
		graph = new GitLabGraph(data, getUrl(), SCHEMA);
	}

	/** Stops serving and frees the port. */
	public void stop() {
		server.stop(0);
	}

	@Override
	public void close() {
		stop();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Answer answer;
			try {
				answer = answer(exchange);
			} catch (RuntimeException failure) {
				answer = new Answer(500, errors("Internal server error: " + failure));
			}
			byte[] bytes = MAPPER.writeValueAsBytes(answer.body());
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(answer.status(), bytes.length);
			exchange.getResponseBody().write(bytes);
		}
	}

	private Answer answer(HttpExchange exchange) throws IOException {
		GitLabGraph current = graph;
		if (!"POST".equals(exchange.getRequestMethod())) {
			return new Answer(405, errors("Only POST is served here"));
		}
		// A request without exactly this header, including one with no Authorization header at
		// all, gets 401 here, unlike GitLab, which answers a query without a token from public
		// data only.
		if (!("Bearer " + current.token()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			return new Answer(401, errors("Invalid token"));
		}
		Map<String, Object> request;
		try {
			request = MAPPER.readValue(exchange.getRequestBody(), new TypeReference<>() {});
		} catch (JsonProcessingException notJson) {
			return new Answer(400, errors("The request body is not JSON: " + notJson.getOriginalMessage()));
		}
		if (!(request.get("query") instanceof String query)) {
			return new Answer(400, errors("No query string was present"));
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> variables = (Map<String, Object>) request.get("variables");
		return new Answer(200, current.execute(query, variables, (String) request.get("operationName")).toSpecification());
	}

	private record Answer(int status, Object body) {
	}

	private static Map<String, Object> errors(String message) {
		return Map.of("errors", List.of(Map.of("message", message)));
	}

	private static String readSchema() {
		try (InputStream in = GitLabStub.class.getResourceAsStream(SCHEMA_RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException(SCHEMA_RESOURCE + " is not on the classpath (it is gitlab-graphql's schema.sdl)");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException unreadable) {
			throw new UncheckedIOException(unreadable);
		}
	}

	/**
	 * Runs the stand-in until the process ends: {@code <port> <data file>}.
	 *
	 * @throws IOException when the port cannot be bound or the file cannot be read as data
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java -jar gitlab-stub-<version>-exec.jar <port> <data file>");
			System.exit(2);
		}
		GitLabStub gitLab = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.printf("GitLab stand-in (%s) serving %s/api/graphql from %s%n",
			gitLab.graph.enterprise() ? "Enterprise" : "Community", gitLab.getUrl(), args[1]);
	}
}
