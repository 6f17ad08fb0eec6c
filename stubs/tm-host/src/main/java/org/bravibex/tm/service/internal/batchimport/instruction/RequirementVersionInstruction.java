/* Stand-in for the test-management host: an instruction of a requirement import. */
package org.bravibex.tm.service.internal.batchimport.instruction;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bravibex.tm.domain.requirement.RequirementVersion;
import org.bravibex.tm.service.importer.ImportMode;
import org.bravibex.tm.service.internal.batchimport.LogTrain;
import org.bravibex.tm.service.internal.batchimport.instruction.targets.RequirementVersionTarget;

/**
 * Creates or updates one requirement version: the target, the content to write (the version, its custom
 * field values by code, its milestone labels), and after execution the log of what happened.
 */
public class RequirementVersionInstruction {

	private final RequirementVersionTarget target;
	private final RequirementVersion requirementVersion;
	private final String sourcePath;
	private final Map<String, String> customFields = new LinkedHashMap<>();
	private final LogTrain logTrain = new LogTrain();
	private ImportMode mode;
	private String[] milestones;

	public RequirementVersionInstruction(RequirementVersionTarget target, RequirementVersion requirementVersion) {
		this.target = target;
		this.requirementVersion = requirementVersion;
		this.sourcePath = target.getPath();
	}

	public RequirementVersionTarget getTarget() {
		return target;
	}

	public RequirementVersion getRequirementVersion() {
		return requirementVersion;
	}

	/**
	 * The target path the instruction was built with.
	 */
	public String getSourcePath() {
		return sourcePath;
	}

	public ImportMode getMode() {
		return mode;
	}

	public void setMode(ImportMode mode) {
		this.mode = mode;
	}

	/**
	 * The milestone labels to set, or null to leave them as they are.
	 */
	public String[] getMilestones() {
		return milestones;
	}

	public void setMilestones(String... milestones) {
		this.milestones = milestones;
	}

	public void addCustomField(String code, String value) {
		customFields.put(code, value);
	}

	public Map<String, String> getCustomFields() {
		return customFields;
	}

	public LogTrain getLogTrain() {
		return logTrain;
	}

	/**
	 * Whether executing the instruction failed.
	 */
	public boolean hasCriticalErrors() {
		return logTrain.hasCriticalErrors();
	}
}
