/* Stand-in for the test-management host: the host's logger type. */
package org.bravibex.tm.core.foundation.logger;

/**
 * The host logger: an slf4j logger ({@code {}} placeholders).
 */
public interface Logger extends org.slf4j.Logger {
}
