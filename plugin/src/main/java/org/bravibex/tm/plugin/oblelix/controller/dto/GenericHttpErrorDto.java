/*
 * Error body carrying an HTTP status name, a message and the moment it was created.
 * `buildErrorResponse` wraps it in a `ResponseEntity` with the matching status.
 */
package org.bravibex.tm.plugin.oblelix.controller.dto;

import java.util.Date;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class GenericHttpErrorDto {

	private final String status;
	private final String message;
	private final String time;

	public GenericHttpErrorDto(String message, HttpStatus status) {
		// Stores the enum constant name, such as `NOT_FOUND`, not the numeric code.
		this.status = status.name();
		this.message = message;
		// Captured at construction through `Date.toString`, which uses the JVM default time zone.
		this.time = new Date().toString();
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getTime() {
		return time;
	}

	public static ResponseEntity<GenericHttpErrorDto> buildErrorResponse(HttpStatus status, String message) {
		return ResponseEntity.status(status).body(new GenericHttpErrorDto(message, status));
	}

}
