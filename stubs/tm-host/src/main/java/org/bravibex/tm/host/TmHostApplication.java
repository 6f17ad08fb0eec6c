/* Stand-in for the test-management host: the host application that loads plug-in jars. */
package org.bravibex.tm.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.PropertySource;

/**
 * The host application: the host services over an H2 database, the plug-ins found under
 * {@code org.bravibex.tm.plugin} on the class path (jars given with {@code -Dloader.path}), and the host's own
 * endpoints under {@code /host}. Its default settings are in {@code tm-host.properties}; any usual Spring Boot
 * source (application.properties, system properties, arguments) overrides them.
 */
@SpringBootApplication(scanBasePackages = { "org.bravibex.tm.host", "org.bravibex.tm.service", "org.bravibex.tm.web",
	"org.bravibex.tm.plugin" })
@EntityScan({ "org.bravibex.tm.domain", "org.bravibex.tm.plugin" })
@PropertySource("classpath:tm-host.properties")
public class TmHostApplication {

	public static void main(String[] args) {
		SpringApplication.run(TmHostApplication.class, args);
	}
}
