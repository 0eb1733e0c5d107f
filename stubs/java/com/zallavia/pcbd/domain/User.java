package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's domain class of the same name (not in this repository): a user of the
 * backup server.
 */
public class User {
	private String userName;
	private String displayName;
	private String emailId;
	private String policyName;
	private boolean admin;
	private boolean readOnlyAdmin;
	private List<String> backupPoliciesAdmin = new ArrayList<>();
	private String passwdHash;
	private boolean active;
	private String userType;

	public enum TYPE {
		SERVER
	}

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

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}

	public String getPasswdHash() {
		return passwdHash;
	}

	public void setPasswdHash(String passwdHash) {
		this.passwdHash = passwdHash;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
