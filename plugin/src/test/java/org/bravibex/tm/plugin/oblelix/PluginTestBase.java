package org.bravibex.tm.plugin.oblelix;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.bravibex.stub.gitlab.GitLabStub;
import org.bravibex.tm.host.TmHostApplication;
import org.bravibex.tm.plugin.oblelix.service.SynchronisationService;

/**
 * Starts the plug-in's Spring context inside the host stand-in (H2 in memory), against the GitLab stand-in
 * started on a free port with the sample data, which every test gets back before it runs. The host seeds
 * project 1 and the GitLab server 1 pointing at the stand-in.
 */
@SpringBootTest(classes = TmHostApplication.class)
@ActiveProfiles("test")
@AutoConfigureMockMvc
public abstract class PluginTestBase {

	protected static final long PROJECT_ID = 1L;
	protected static final long SERVER_ID = 1L;
	protected static final Path SAMPLE_DATA = Path.of("../stubs/gitlab/sample-data.json");
	/**
	 * Static, so one stub starts before the Spring context and its URL is ready for the dynamic
	 * properties. All subclasses share it.
	 */
	protected static final GitLabStub GITLAB = startGitLab();
	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected MockMvc mockMvc;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@DynamicPropertySource
	static void gitLabServer(DynamicPropertyRegistry registry) {
		// Passed as suppliers, so the values are read when the context resolves them.
		registry.add("tm.host.gitlab.url", GITLAB::getUrl);
		registry.add("tm.host.gitlab.token", GITLAB::getToken);
		// Error logs of failed synchronisations go to a folder of this run only.
		registry.add(SynchronisationService.ERROR_LOG_DIR_PROPERTY,
			() -> Path.of(System.getProperty("java.io.tmpdir"), "oblelix-test-" + ProcessHandle.current().pid()).toString());
	}

	@BeforeEach
	void resetGitLabData() throws IOException {
		// Some tests replace the stub's data, e.g. with a revoked token, so each test starts again
		// from the sample file.
		GITLAB.replaceData(SAMPLE_DATA);
	}

	private static GitLabStub startGitLab() {
		try {
			return GitLabStub.start(SAMPLE_DATA);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sends a request as the host's logged-in administrator, with a JSON body when one is given.
	 */
	protected ResultActions perform(MockHttpServletRequestBuilder request, Object body) throws Exception {
		// The admin role and CSRF token are needed for POSTs to get past the security filters.
		request.with(user("admin").roles("TM_ADMIN")).with(csrf());
		if (body != null) {
			// A String is sent as is, on the assumption that it is already JSON. Other objects go
			// through Jackson. A null body sends neither content nor content type.
			request.contentType(MediaType.APPLICATION_JSON).content(body instanceof String text ? text : JSON.writeValueAsString(body));
		}
		return mockMvc.perform(request);
	}

	protected ResultActions get(String url) throws Exception {
		return perform(MockMvcRequestBuilders.get(url), null);
	}

	protected ResultActions post(String url, Object body) throws Exception {
		return perform(MockMvcRequestBuilders.post(url), body);
	}

	protected JsonNode json(ResultActions result) throws Exception {
		return JSON.readTree(result.andReturn().getResponse().getContentAsString());
	}

	protected <T> T inTransaction(Supplier<T> work) {
		// The work's result is returned, and the transaction commits once it completes.
		return new TransactionTemplate(transactionManager).execute(status -> work.get());
	}
}
