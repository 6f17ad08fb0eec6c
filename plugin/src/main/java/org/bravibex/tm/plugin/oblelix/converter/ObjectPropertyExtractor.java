/*
 * Functional contract that reads an arbitrary property value from a source object.
 */
package org.bravibex.tm.plugin.oblelix.converter;

@FunctionalInterface
interface ObjectPropertyExtractor<T> {
	Object extract(T source);
}
