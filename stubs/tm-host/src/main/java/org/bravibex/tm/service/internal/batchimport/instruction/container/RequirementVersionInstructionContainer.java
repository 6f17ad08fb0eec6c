/* Stand-in for the test-management host: a batch of requirement import instructions. */
package org.bravibex.tm.service.internal.batchimport.instruction.container;

import java.util.List;

import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.service.internal.batchimport.FacilityImpl;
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
	 */
	public void executeInstructions(FacilityImpl facility, Project project) {
		for (RequirementVersionInstruction instruction : instructions) {
			facility.execute(instruction, project);
		}
	}
}
