package com.zallavia.paracloud.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's per-cloud configuration registry (not in this repository): every cloud
 * gets the values of the paracloud.* settings.
 */
@Component
public class CloudConfigRegistry {

	public static class CloudConfig {
		private final String paracloudUrl;
		private final boolean httpEnabled;
		private final String cloudUrl;
		private final String paracloudMountPoint;
		private final int noOfDaysToCancelSuspendedSubscription;

		CloudConfig(String paracloudUrl, boolean httpEnabled, String cloudUrl, String paracloudMountPoint,
				int noOfDaysToCancelSuspendedSubscription) {
			this.paracloudUrl = paracloudUrl;
			this.httpEnabled = httpEnabled;
			this.cloudUrl = cloudUrl;
			this.paracloudMountPoint = paracloudMountPoint;
			this.noOfDaysToCancelSuspendedSubscription = noOfDaysToCancelSuspendedSubscription;
		}

		public String getPropertyFileValueParacloudUrl() {
			return paracloudUrl;
		}

		public boolean isHttpEnabled() {
			return httpEnabled;
		}

		public String getPropertyFileValueCloudUrl() {
			return cloudUrl;
		}

		public String getPropertyFileValueParacloudMountPoint() {
			return paracloudMountPoint;
		}

		public int getNoOfDaysToCancelSuspendedSubscription() {
			return noOfDaysToCancelSuspendedSubscription;
		}
	}

	private final CloudConfig config;

	public CloudConfigRegistry(@Value("${paracloud.url}") String paracloudUrl,
			@Value("${paracloud.http-enabled}") boolean httpEnabled, @Value("${paracloud.cloud-url}") String cloudUrl,
			@Value("${paracloud.mount-point}") String paracloudMountPoint,
			@Value("${paracloud.days-to-cancel-suspended-subscription}") int noOfDaysToCancelSuspendedSubscription) {
		this.config = new CloudConfig(paracloudUrl, httpEnabled, cloudUrl, paracloudMountPoint,
				noOfDaysToCancelSuspendedSubscription);
	}

	public CloudConfig get(int cloudId) {
		return config;
	}
}
