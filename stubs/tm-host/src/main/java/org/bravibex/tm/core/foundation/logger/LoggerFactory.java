/* Stand-in for the test-management host: the factory of host loggers. */
package org.bravibex.tm.core.foundation.logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Hands out host loggers that write through slf4j.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * A logger named after the class, forwarding every call to the slf4j logger of that class.
	 */
	public static Logger getLogger(Class<?> clazz) {
		org.slf4j.Logger delegate = org.slf4j.LoggerFactory.getLogger(clazz);
		return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
			(proxy, method, args) -> {
				try {
					return method.invoke(delegate, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}
}
