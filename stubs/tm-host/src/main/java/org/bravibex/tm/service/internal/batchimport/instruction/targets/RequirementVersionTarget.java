/* Stand-in for the test-management host: a requirement version named as the target of an import. */
package org.bravibex.tm.service.internal.batchimport.instruction.targets;

/**
 * A version (by number, possibly not yet known) of a target requirement.
 */
public class RequirementVersionTarget implements Target {

	private final RequirementTarget requirement;
	private Integer version;

	public RequirementVersionTarget(RequirementTarget requirement, Integer version) {
		this.requirement = requirement;
		this.version = version;
	}

	public RequirementTarget getRequirement() {
		return requirement;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Override
	public String getPath() {
		return requirement.getPath();
	}
}
