/* Stand-in for the test-management host: the host's web security, honouring the plug-ins' exemptions. */
package org.bravibex.tm.host;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.bravibex.tm.api.security.authentication.SecurityExemptionEndPoint;

/**
 * HTTP basic authentication and CSRF protection (token in the {@code XSRF-TOKEN} cookie, sent back in the
 * {@code X-XSRF-TOKEN} header), except on the URL patterns the plug-ins' {@link SecurityExemptionEndPoint}
 * beans name. Users: the administrator from the settings, and the technical user under which background
 * work runs (it cannot log in over HTTP).
 */
@Configuration
public class HostSecurityConfiguration {

	public static final String ADMIN_ROLE = "TM_ADMIN";

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, List<SecurityExemptionEndPoint> exemptions) throws Exception {
		String[] noAuth = exemptions.stream().flatMap(e -> e.getIgnoreAuthUrlPatterns().stream()).toArray(String[]::new);
		String[] noCsrf = exemptions.stream().flatMap(e -> e.getIgnoreCsrfUrlPatterns().stream()).toArray(String[]::new);
		CsrfTokenRequestAttributeHandler csrfHandler = new CsrfTokenRequestAttributeHandler();
		// Loads the token on every request, so that every answer carries the cookie.
		csrfHandler.setCsrfRequestAttributeName(null);
		http.authorizeHttpRequests(auth -> {
			if (noAuth.length > 0) {
				auth.requestMatchers(noAuth).permitAll();
			}
			// Error pages show the real status of a refused request.
			auth.requestMatchers("/error").permitAll();
			auth.anyRequest().authenticated();
		});
		http.csrf(csrf -> {
			csrf.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse()).csrfTokenRequestHandler(csrfHandler);
			if (noCsrf.length > 0) {
				csrf.ignoringRequestMatchers(noCsrf);
			}
		});
		http.httpBasic(Customizer.withDefaults());
		return http.build();
	}

	@Bean
	public InMemoryUserDetailsManager userDetailsService(
		@Value("${tm.host.user.name}") String userName,
		@Value("${tm.host.user.password}") String password,
		@Value("${tm.host.technical-user}") String technicalUser) {
		return new InMemoryUserDetailsManager(
			User.withUsername(userName).password("{noop}" + password).roles(ADMIN_ROLE).build(),
			User.withUsername(technicalUser).password("{noop}" + UUID.randomUUID()).roles(ADMIN_ROLE).build());
	}
}
