/* Stand-in for the test-management host: the infrastructure beans the host hands to plug-ins. */
package org.bravibex.tm.host;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The host's task scheduler, which plug-ins use by name and the host uses for its scheduled synchronisations;
 * and the settings of the {@code test} profile.
 */
@Configuration
public class HostConfiguration {

	public static final String TASK_SCHEDULER = "bravibex.tm.service.ThreadPoolTaskScheduler";

	@Bean(name = TASK_SCHEDULER)
	public ThreadPoolTaskScheduler taskScheduler(@Value("${tm.host.scheduler.pool-size:4}") int poolSize) {
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.setPoolSize(poolSize);
		scheduler.setThreadNamePrefix("tm-host-task-");
		scheduler.setWaitForTasksToCompleteOnShutdown(false);
		return scheduler;
	}

	/**
	 * The {@code test} profile: H2 in memory, no scheduled synchronisation ({@code tm-host-test.properties},
	 * which wins over {@code tm-host.properties}).
	 */
	@Configuration
	@Profile("test")
	@PropertySource("classpath:tm-host-test.properties")
	public static class TestProfile {
	}
}
