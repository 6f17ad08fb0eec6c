/* Stand-in for the test-management host: a test case planned in a campaign. */
package org.bravibex.tm.domain.campaign;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.bravibex.tm.domain.testcase.TestCase;

/**
 * An entry of a campaign's test plan: a test case to run in the campaign's iterations.
 */
@Entity
@Table(name = "campaign_test_plan_item")
public class CampaignTestPlanItem {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign campaign;

	@ManyToOne(fetch = FetchType.LAZY)
	private TestCase testCase;

	protected CampaignTestPlanItem() {
	}

	public CampaignTestPlanItem(Campaign campaign, TestCase testCase) {
		this.campaign = campaign;
		this.testCase = testCase;
	}

	public TestCase getTestCase() {
		return testCase;
	}
}
