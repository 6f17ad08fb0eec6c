/* Stand-in for the test-management host: an iteration of a campaign. */
package org.bravibex.tm.domain.campaign;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * An iteration of a campaign: a round of test executions, one per test plan item.
 */
@Entity
@Table(name = "iteration")
public class Iteration {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign campaign;

	protected Iteration() {
	}

	public Iteration(Campaign campaign, String name) {
		this.campaign = campaign;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Campaign getCampaign() {
		return campaign;
	}
}
