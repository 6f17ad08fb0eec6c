/* Stand-in for the test-management host: a batch of requirement import instructions. */
package org.bravibex.tm.service.internal.batchimport.instruction.container;

import java.util.List;

import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.service.internal.batchimport.FacilityImpl;
import org.bravibex.tm.service.internal.batchimport.LogTrain;
import org.bravibex.tm.service.internal.batchimport.instruction.RequirementVersionInstruction;

/**
 * Runs a list of requirement version instructions, in order.
 */
public class RequirementVersionInstructionContainer {

	private final List<RequirementVersionInstruction> instructions;

	public RequirementVersionInstructionContainer(List<RequirementVersionInstruction> instructions) {
		this.instructions = instructions;
	}

	/**
	 * Executes every instruction in the project through the facility. Each instruction keeps its own log;
	 * a failed one does not stop the others.
	 *
	 * @return the log of all instructions
	 */
	public LogTrain executeInstructions(FacilityImpl facility, Project project) {
		LogTrain all = new LogTrain();
		for (RequirementVersionInstruction instruction : instructions) {
			facility.execute(instruction, project);
			all.append(instruction.getLogTrain());
		}
		return all;
	}
}
