package com.zallavia.paracloud.element;

/**
 * Stand-in for the maker's element class of the same name (not in this repository): a user as
 * orders carry it.
 */
public class UserElement {
	private String userName;
	private String displayName;
	private String emailId;
	private String policyName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
