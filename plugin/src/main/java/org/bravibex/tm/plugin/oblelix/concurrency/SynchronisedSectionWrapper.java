package org.bravibex.tm.plugin.oblelix.concurrency;

import org.springframework.stereotype.Component;

/**
 * Utility class that allows to wrap code running concurrently into a synchronised section
 */
@Component("org.bravibex.tm.plugin.oblelix.concurrency.SynchronisedSectionWrapper")
public class SynchronisedSectionWrapper {

	private final Object mutex = new Object();

	/**
	 * Every section wrapped by this singleton shares one mutex, so at most one runs at a time. The
	 * order of waiting sections is not guaranteed.
	 */
	public Runnable wrapAsSynchronisedSection(Runnable synchronisedSection) {
		return () -> {
			synchronized (mutex) {
				synchronisedSection.run();
			}
		};
	}
}
