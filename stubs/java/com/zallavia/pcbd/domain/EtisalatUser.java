package com.zallavia.pcbd.domain;

/**
 * Stand-in for the maker's domain class of the same name (not in this repository): an API client
 * account; the password is kept as MD5 hex.
 */
public class EtisalatUser {
	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
