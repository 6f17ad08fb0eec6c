package org.bravibex.tm.plugin.oblelix.controller.dto;

/**
 * Generic body carrying one value under the JSON key `value`.
 */
public record SingleValueRequestBodyDto<T>(T value) {

}
