/*
 * Serves the backend endpoints of an execution-plan wizard. A GET builds the wizard's first page
 * model, and the other endpoints search GitLab issues, find candidate test cases, read iteration
 * form metadata, replace campaign or iteration test plans and create iterations. Every endpoint
 * hands its work to the injected ExecPlanSynchronizationService and only shapes its inputs and
 * outputs. The designer endpoint must resolve the selected node first, because the project id on
 * that node drives both the plugin activation check and the perimeter lookup.
 */
package org.bravibex.tm.plugin.oblelix.controller.execPlan;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.bravibex.tm.domain.EntityReference;
import org.bravibex.tm.domain.EntityType;
import org.bravibex.tm.domain.campaign.Iteration;
import org.bravibex.tm.plugin.oblelix.domain.ExecPlanSpecification;
import org.bravibex.tm.plugin.oblelix.domain.execplan.ExecplanGitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.execplan.ExecplanTestCase;
import org.bravibex.tm.plugin.oblelix.exception.PluginNotEnabledException;
import org.bravibex.tm.plugin.oblelix.service.execplan.ExecPlanSynchronizationService;
import org.bravibex.tm.plugin.oblelix.service.execplan.SelectedNode;

@Controller
@RequestMapping(value = "backend/plugin/oblelix")
public class ExecPlanSynchronizationController {

	@Inject
	private ExecPlanSynchronizationService execplanSynchronizationService;

	/**
	 * Produces data that are used by the wizard client app to create the first
	 * page model: the selected campaign or iteration, the synced GitLab servers
	 * and the GitLab perimeters already known for the project.
	 *
	 * This endpoint will only prepare the data necessary for the first step.
	 */
	@GetMapping(value = "/exec-plan-designer")
	@ResponseBody
	public WizardPageDto getDesigner(
		@RequestParam(value = "campaign", required = false) Long campaignId,
		@RequestParam(value = "iteration", required = false) Long iterationId
	) {
		WizardPageDto wizardPageDto = new WizardPageDto();

		// Throws before any DTO content is set if neither id is given or the plugin is disabled on
		// the node's project, so no partial page model is returned.
		SelectedNode selectedNode = coerceSelectedNode(campaignId, iterationId);
		wizardPageDto.setSelectedNode(selectedNode);
		appendExistingGitLabServers(wizardPageDto);
		// The project id comes from the resolved node, not from the request, so perimeters always
		// match the campaign or iteration the wizard opened on.
		appendExistingGitLabPerimeters(wizardPageDto, selectedNode.getProjectId());

		return wizardPageDto;
	}

	private void appendExistingGitLabServers(WizardPageDto wizardPageDto) {
		// Each synced server is wrapped in a GitLabServer through its constructor, keeping the
		// service's order; with no synced servers the page gets an empty list.
		List<GitLabServer> availableGitLabServers =
			execplanSynchronizationService.findAllSyncedGitLabServers().stream()
				.map(GitLabServer::new)
				.collect(Collectors.toList());

		wizardPageDto.setServers(availableGitLabServers);
	}

	private void appendExistingGitLabPerimeters(WizardPageDto wizardPageDto, Long projectId) {
		Set<String> perimeters = execplanSynchronizationService.getExistingPerimetersByProjectId(projectId);
		wizardPageDto.setExistingGitLabPerimeters(perimeters);
	}

	/**
	 * Campaign wins over iteration: a request with campaign=4 and iteration=9 yields a CAMPAIGN
	 * reference with id 4, and the iteration id is ignored.
	 */
	private SelectedNode coerceSelectedNode(Long campaignId, Long iterationId) {
		EntityReference reference;

		if (campaignId != null) {
			reference = new EntityReference(EntityType.CAMPAIGN, campaignId);
		}
		else if (iterationId != null) {
			reference = new EntityReference(EntityType.ITERATION, iterationId);
		}
		else {
			throw new IllegalArgumentException("no target campaign or iteration provided");
		}

		SelectedNode selectedNode = execplanSynchronizationService.createSelectedNode(reference);
		// Whatever case the service gives the type in, the client receives it upper-cased, e.g.
		// "iteration" becomes "ITERATION".
		selectedNode.setType(selectedNode.getType().toUpperCase());

		// The activation check has to come after node creation because the project id is only
		// known once the service has resolved the node.
		checkPluginActivationOnProject(selectedNode.getProjectId());
		return selectedNode;
	}

	/**
	 * Package-private; raises PluginNotEnabledException carrying the project id when the wizard is
	 * not enabled on that project.
	 */
	void checkPluginActivationOnProject(long projectId) {
		if (!execplanSynchronizationService.isWizardEnabledOnProject(projectId)) {
			throw new PluginNotEnabledException(projectId);
		}
	}

	/*
	Endpoint which interrogates Squash TM for candidate test cases given a list of issues.
	 */
	@PostMapping(value = "/exec-plan/test-cases/search-by-issues")
	@ResponseBody
	public List<ExecplanTestCase> findTestCasesForIssues(@RequestBody List<ExecplanGitLabIssue> issues) {
		return execplanSynchronizationService.findCandidateTestCasesForIssues(issues);
	}


	/*
	Endpoint which fetches the iteration form metadata for a campaign
	 */
	@GetMapping(value = "/campaigns/{id}/iterations/meta")
	@ResponseBody
	public IterationFormMetadata getIterationMetadataForCampaign(@PathVariable("id") long campaignId) {
		return execplanSynchronizationService.findIterationMetadataForCampaign(campaignId);
	}

	@PostMapping(value = "exec-plan-designer/issues/search")
	@ResponseBody
	public List<ExecplanGitLabIssue> getIssues(
		@RequestBody IssueRequestModel request
	) {
		return execplanSynchronizationService.getGitLabIssuesInPerimeter(request);
	}

	/**
	 * The response echoes the target reference from the request body after the service has updated
	 * the campaign's test plan.
	 */
	@PostMapping(value = "/campaigns/{id}/test-plan")
	@ResponseBody
	public EntityReference updateCampaignExecutionPlan(@RequestBody ExecPlanSpecification specification) {
		execplanSynchronizationService.updateCampaignTestPlan(specification);

		return specification.getTarget();
	}


	/**
	 * Same pattern as the campaign variant: the target comes from the specification body and is
	 * returned unchanged once the iteration's plan is updated.
	 */
	@PostMapping(value = "/iterations/{id}/test-plan")
	@ResponseBody
	public EntityReference updateIterationExecutionPlan(@RequestBody ExecPlanSpecification specification) {
		execplanSynchronizationService.updateIterationTestPlan(specification);

		return specification.getTarget();
	}
	@PostMapping(value = "/campaigns/{id}/iterations/new")
	@ResponseBody
	public EntityReference createNewIteration(@RequestBody ExecPlanSpecification specification) {

		Iteration iter = execplanSynchronizationService.createIteration(specification);

		// The response carries only the ITERATION type and the id of the iteration the service
		// created.
		return toEntityReference(iter);
	}

	/*    ************  commodity methods ************** */

	private EntityReference toEntityReference(Iteration iter) {
		return new EntityReference(EntityType.ITERATION, iter.getId());
	}

}
