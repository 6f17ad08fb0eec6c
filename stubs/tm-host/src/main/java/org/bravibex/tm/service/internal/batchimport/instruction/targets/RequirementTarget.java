/* Stand-in for the test-management host: a requirement named as the target of an import. */
package org.bravibex.tm.service.internal.batchimport.instruction.targets;

/**
 * A requirement named by its library path and, for a synchronised one, by its remote key and
 * synchronisation.
 */
public class RequirementTarget implements Target {

	private final String path;
	private String remoteKey;
	private Long remoteSynchronisationId;

	public RequirementTarget(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}

	public String getRemoteKey() {
		return remoteKey;
	}

	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}

	public Long getRemoteSynchronisationId() {
		return remoteSynchronisationId;
	}

	public void setRemoteSynchronisationId(Long remoteSynchronisationId) {
		this.remoteSynchronisationId = remoteSynchronisationId;
	}
}
