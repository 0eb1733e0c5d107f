package com.zallavia.cloud.security.service;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.pcbd.dao.MemoryStore;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's licence service (not in this repository): clouds come from MemoryStore,
 * and validateLicense always refuses, as BaseController.checkLicense reads its answer.
 */
@Service
public class LicenseService {

	private final MemoryStore store;

	public LicenseService(MemoryStore store) {
		this.store = store;
	}

	public List<Cloud> getClouds() {
		return store.copies(store.seed.clouds, Cloud.class, cloud -> true);
	}

	public Cloud getCloudDetails(String cloudName) {
		return store.cloud(cloudName);
	}

	public CloudLicenseTo validateLicense(String cloudName) {
		return new CloudLicenseTo(store.cloud(cloudName));
	}
}
