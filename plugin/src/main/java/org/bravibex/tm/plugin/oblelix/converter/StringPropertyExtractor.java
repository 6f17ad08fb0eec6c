/*
 * Functional contract that reads a string property from a source object.
 */
package org.bravibex.tm.plugin.oblelix.converter;

@FunctionalInterface
interface StringPropertyExtractor<T> {
	String extract(T source);
}
