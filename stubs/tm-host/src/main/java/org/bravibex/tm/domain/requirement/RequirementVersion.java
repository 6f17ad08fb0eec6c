/* Stand-in for the test-management host: a version of a requirement, which holds its content. */
package org.bravibex.tm.domain.requirement;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

/**
 * A version of a requirement: its number and content (name, description, reference, criticality, status,
 * category, custom field values by code, milestone labels).
 */
@Entity
@Table(name = "requirement_version")
public class RequirementVersion {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Requirement requirement;

	private int versionNumber;

	private String name;

	@Column(length = 1_000_000)
	private String description;

	private String reference;

	@Enumerated(EnumType.STRING)
	private RequirementCriticality criticality;

	@Enumerated(EnumType.STRING)
	private RequirementStatus status;

	@Enumerated(EnumType.STRING)
	private RequirementCategory category;

	@ElementCollection
	@CollectionTable(name = "requirement_version_custom_field", joinColumns = @JoinColumn(name = "requirement_version_id"))
	@MapKeyColumn(name = "code")
	@Column(name = "field_value", length = 100_000)
	private Map<String, String> customFields = new HashMap<>();

	@ElementCollection
	@CollectionTable(name = "requirement_version_milestone", joinColumns = @JoinColumn(name = "requirement_version_id"))
	@Column(name = "label")
	private Set<String> milestones = new LinkedHashSet<>();

	public RequirementVersion() {
	}

	public Requirement getRequirement() {
		return requirement;
	}

	void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setCriticality(RequirementCriticality criticality) {
		this.criticality = criticality;
	}

	public void setStatus(RequirementStatus status) {
		this.status = status;
	}

	public void setCategory(RequirementCategory category) {
		this.category = category;
	}

	public Map<String, String> getCustomFields() {
		return customFields;
	}

	public Set<String> getMilestones() {
		return milestones;
	}

	/**
	 * Replaces the milestone labels with the given ones.
	 */
	public void setMilestones(List<String> labels) {
		milestones.clear();
		milestones.addAll(labels);
	}

	/**
	 * Overwrites this version's content with the content set on the other version: the fields the other
	 * version has set (non-null) and its custom field values; the number, the requirement and the milestones
	 * stay.
	 */
	public void copyContentFrom(RequirementVersion other) {
		if (other.name != null) {
			this.name = other.name;
		}
		if (other.description != null) {
			this.description = other.description;
		}
		if (other.reference != null) {
			this.reference = other.reference;
		}
		if (other.criticality != null) {
			this.criticality = other.criticality;
		}
		if (other.status != null) {
			this.status = other.status;
		}
		if (other.category != null) {
			this.category = other.category;
		}
		this.customFields.putAll(other.customFields);
	}
}
