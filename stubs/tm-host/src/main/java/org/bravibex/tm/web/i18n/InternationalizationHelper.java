/* Stand-in for the test-management host: the host's message source, which also serves plug-in messages. */
package org.bravibex.tm.web.i18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Resolves message keys from every {@code META-INF/messages/**}{@code /messages*.properties} on the class path
 * (the host's and the plug-ins'), in UTF-8, falling back to the default bundle for other locales.
 */
@Component
public class InternationalizationHelper extends ReloadableResourceBundleMessageSource {

	private static final String BUNDLES = "classpath*:META-INF/messages/**/messages*.properties";

	public InternationalizationHelper() {
		setDefaultEncoding("UTF-8");
		setFallbackToSystemLocale(false);
		setBasenames(findBasenames().toArray(String[]::new));
	}

	/**
	 * The base names ({@code classpath:META-INF/messages/<dir>/messages}) of the bundles found.
	 */
	private static Set<String> findBasenames() {
		try {
			Resource[] resources = new PathMatchingResourcePatternResolver(InternationalizationHelper.class.getClassLoader())
				.getResources(BUNDLES);
			Set<String> basenames = new LinkedHashSet<>();
			Arrays.stream(resources).map(InternationalizationHelper::basename).forEach(basenames::add);
			return basenames;
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot list the message bundles", e);
		}
	}

	private static String basename(Resource resource) {
		try {
			String url = resource.getURL().toString();
			String path = url.substring(url.lastIndexOf("META-INF/messages/"));
			String dir = path.substring(0, path.lastIndexOf('/') + 1);
			return "classpath:" + dir + "messages";
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the location of " + resource, e);
		}
	}
}
