package com.zallavia.paracloud.element;

/**
 * Stand-in for the maker's element class of the same name (not in this repository): one recipient
 * of a mail.
 */
public class EmailRecipent {
	private String userName;
	private String email;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
