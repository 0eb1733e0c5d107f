package com.zallavia.pcbd.dao;

import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.BackupPolicy;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 */
@Repository
public class BackupPolicyDao {

	private final MemoryStore store;

	public BackupPolicyDao(MemoryStore store) {
		this.store = store;
	}

	public boolean checkIfBackupPolicyNameExists(int cloudId, String policyName) {
		return policyName != null && store.policies.containsKey(policyName);
	}

	public BackupPolicy getBackupPolicy(int cloudId, String cloudName, String policyName) {
		return policyName == null ? null : store.copy(store.policies.get(policyName), BackupPolicy.class);
	}

	public void saveBackupPolicy(int cloudId, String cloudName, BackupPolicy backupPolicy) {
		store.policies.put(backupPolicy.getPolicyName(), store.copy(backupPolicy, BackupPolicy.class));
	}

	public void deleteBackupPolicyFromDB(int cloudId, String policyName) {
		if (policyName != null) {
			store.policies.remove(policyName);
		}
	}

	public List<BackupPolicy> getAllPolicyDetailFromPolicyName(int cloudId, List<String> policyNames) {
		return store.copies(store.policies.values(), BackupPolicy.class,
				policy -> policyNames.contains(policy.getPolicyName()));
	}

	/** The policy holding a pack or an add-on with this subscription id, whatever its state. */
	public BackupPolicy getBackupPolicyForSubscriptionIdMsp(int cloudId, String subscriptionId) {
		if (subscriptionId == null) {
			return null;
		}
		for (BackupPolicy policy : store.policies.values()) {
			for (PackElement pack : policy.getPacks()) {
				if (subscriptionId.equals(pack.getSubscriptionId()) || pack.getAddons() != null && pack.getAddons().stream()
						.anyMatch(addon -> subscriptionId.equals(addon.getSubscriptionId()))) {
					return store.copy(policy, BackupPolicy.class);
				}
			}
		}
		return null;
	}
}
