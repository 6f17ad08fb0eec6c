/* Stand-in for the test-management host: a remote server (bug tracker) declared in the host. */
package org.bravibex.tm.domain.bugtracker;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A remote server: its name, kind (for example {@code gitlab}), base URL and the token of the host's
 * application-level credentials for it.
 */
@Entity
@Table(name = "bug_tracker")
public class BugTracker {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private String kind;

	private String url;

	private String token;

	protected BugTracker() {
	}

	public BugTracker(String name, String kind, String url, String token) {
		this.name = name;
		this.kind = kind;
		this.url = url;
		this.token = token;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The application-level token; null or blank when none is stored.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
