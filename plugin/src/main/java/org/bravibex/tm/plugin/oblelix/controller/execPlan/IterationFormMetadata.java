package org.bravibex.tm.plugin.oblelix.controller.execPlan;

import java.util.List;

/**
 * What the wizard's iteration creation form needs to know about the campaign that will hold the
 * new iteration: its id and name, and the names its iterations already use.
 */
public class IterationFormMetadata {

	private final Long campaignId;

	private final String campaignName;

	private final List<String> existingIterationNames;

	/**
	 * Stores the list as given, without copying. An empty list means the campaign holds no
	 * iteration yet, and null is not replaced.
	 */
	public IterationFormMetadata(Long campaignId, String campaignName, List<String> existingIterationNames) {
		this.campaignId = campaignId;
		this.campaignName = campaignName;
		this.existingIterationNames = existingIterationNames;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public List<String> getExistingIterationNames() {
		return existingIterationNames;
	}
}
