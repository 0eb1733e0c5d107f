package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 * The overview's first element is the space the devices of the policies' users use, in KB.
 */
@Repository
public class DeviceDao {

	private final MemoryStore store;

	public DeviceDao(MemoryStore store) {
		this.store = store;
	}

	public Object[] getCloudOverView(int cloudId, boolean isMSPEnv, List<String> policyNames, String productType) {
		long usedSpaceInKB = store.users.values().stream().filter(user -> policyNames.contains(user.getPolicyName()))
				.mapToLong(user -> store.seed.usedSpaceInKB.getOrDefault(user.getUserName(), 0L)).sum();
		return new Object[] { usedSpaceInKB };
	}
}
