package com.zallavia.pcbd.domain;

import com.zallavia.paracloud.element.PackElement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's domain class of the same name (not in this repository): a backup policy
 * and the packs it holds.
 */
public class BackupPolicy {
	private String policyName;
	private boolean active;
	private List<PackElement> packs = new ArrayList<>();

	public enum TYPE {
		SERVER
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<PackElement> getPacks() {
		return packs;
	}

	public void setPacks(List<PackElement> packs) {
		this.packs = packs;
	}
}
