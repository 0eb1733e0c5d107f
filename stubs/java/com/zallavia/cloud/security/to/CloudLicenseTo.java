package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

/**
 * Stand-in for the maker's licence answer (not in this repository). It carries the cloud and no
 * licence: the licence stand-in grants nothing.
 */
public class CloudLicenseTo {
	private final Cloud cloud;

	public CloudLicenseTo(Cloud cloud) {
		this.cloud = cloud;
	}

	public Cloud getCloud() {
		return cloud;
	}
}
