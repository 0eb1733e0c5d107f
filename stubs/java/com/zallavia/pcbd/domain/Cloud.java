package com.zallavia.pcbd.domain;

/**
 * Stand-in for the maker's domain class of the same name (not in this repository): a cloud and its
 * caps. Storage is in MB, the other caps are counts.
 */
public class Cloud {
	private int cloudId;
	private String cloudName;
	private int noOfBackupUsersAllowed;
	private int cloudSizeAllowed;
	private int noOfServerUsersAllowed;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public int getNoOfBackupUsersAllowed() {
		return noOfBackupUsersAllowed;
	}

	public void setNoOfBackupUsersAllowed(int noOfBackupUsersAllowed) {
		this.noOfBackupUsersAllowed = noOfBackupUsersAllowed;
	}

	public int getCloudSizeAllowed() {
		return cloudSizeAllowed;
	}

	public void setCloudSizeAllowed(int cloudSizeAllowed) {
		this.cloudSizeAllowed = cloudSizeAllowed;
	}

	public int getNoOfServerUsersAllowed() {
		return noOfServerUsersAllowed;
	}

	public void setNoOfServerUsersAllowed(int noOfServerUsersAllowed) {
		this.noOfServerUsersAllowed = noOfServerUsersAllowed;
	}
}
