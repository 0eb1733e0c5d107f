package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stand-in for the maker's DAO of the same name (not in this repository), over MemoryStore.
 */
@Repository
public class CloudDao {

	private final MemoryStore store;

	public CloudDao(MemoryStore store) {
		this.store = store;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails(String cloudName) {
		return store.copies(store.seed.cloudCustomisableDetails.getOrDefault(cloudName, List.of()),
				CloudCustomisableDetails.class, detail -> true);
	}

	public Cloud getCloudDetails(String cloudName) {
		return store.cloud(cloudName);
	}
}
