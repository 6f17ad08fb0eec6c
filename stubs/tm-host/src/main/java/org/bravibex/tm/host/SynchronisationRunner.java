/* Stand-in for the test-management host: runs the plug-ins' synchronisations, on a schedule or on demand. */
package org.bravibex.tm.host;

import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;
import org.bravibex.tm.api.wizard.SynchronisationPlugin;

/**
 * Runs every {@link SynchronisationPlugin} bean's synchronisation with a fixed delay between rounds (setting
 * {@code tm.host.synchronisation.delay}; {@code tm.host.synchronisation.enabled=false} turns the schedule
 * off), authenticated as the technical user, and runs one plug-in's synchronisation on demand.
 */
@Component
public class SynchronisationRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronisationRunner.class);

	private final ApplicationContext context;
	private final TaskScheduler scheduler;
	private final UserDetailsService users;
	private final String technicalUser;
	private final boolean enabled;
	private final Duration delay;

	public SynchronisationRunner(ApplicationContext context,
		@Qualifier(HostConfiguration.TASK_SCHEDULER) TaskScheduler scheduler,
		UserDetailsService users,
		@Value("${tm.host.technical-user}") String technicalUser,
		@Value("${tm.host.synchronisation.enabled}") boolean enabled,
		@Value("${tm.host.synchronisation.delay}") Duration delay) {
		this.context = context;
		this.scheduler = scheduler;
		this.users = users;
		this.technicalUser = technicalUser;
		this.enabled = enabled;
		this.delay = delay;
	}

	/**
	 * Starts the schedule once the application is ready; the first round runs after one delay.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void startSchedule() {
		if (!enabled) {
			LOGGER.info("Scheduled synchronisations are off");
			return;
		}
		LOGGER.info("Synchronisations run every {}", delay);
		scheduler.scheduleWithFixedDelay(this::runAllAsTechnicalUser, scheduler.getClock().instant().plus(delay), delay);
	}

	/**
	 * Runs every plug-in's synchronisation once, authenticated as the technical user. A failing plug-in is
	 * logged and does not stop the others.
	 */
	public void runAllAsTechnicalUser() {
		UserDetails user = users.loadUserByUsername(technicalUser);
		SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
		securityContext.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
		SecurityContextHolder.setContext(securityContext);
		try {
			for (Map.Entry<String, SynchronisationPlugin> plugin : context.getBeansOfType(SynchronisationPlugin.class).entrySet()) {
				try {
					run(plugin.getValue());
				} catch (RuntimeException e) {
					LOGGER.error("Synchronisation of plug-in {} failed", plugin.getKey(), e);
				}
			}
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	/**
	 * Runs the plug-in's synchronisation on the current thread, under the current thread's authentication.
	 *
	 * @throws RuntimeException whatever the synchronisation throws
	 */
	public void run(SynchronisationPlugin plugin) {
		plugin.performSynchronisation().run();
	}
}
