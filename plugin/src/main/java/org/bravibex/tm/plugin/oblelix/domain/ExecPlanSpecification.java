package org.bravibex.tm.plugin.oblelix.domain;

import java.util.List;

import org.bravibex.tm.domain.EntityReference;

/**
 * What the execution-plan wizard submits: the target (the campaign or iteration whose test plan
 * is replaced, or the campaign that receives a new iteration), the test cases of the new test
 * plan in their order, and the name of the iteration to create.
 */
public class ExecPlanSpecification {

	/**
	 * No field has an initial value, so each getter returns null for anything not submitted, and
	 * the list is returned as stored.
	 */
	private EntityReference target;

	private List<Long> testCaseIds;

	private String iterationName;

	public EntityReference getTarget() {
		return target;
	}

	public List<Long> getTestCaseIds() {
		return testCaseIds;
	}

	public String getIterationName() {
		return iterationName;
	}
}
