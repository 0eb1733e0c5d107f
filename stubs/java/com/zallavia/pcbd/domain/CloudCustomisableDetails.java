package com.zallavia.pcbd.domain;

/**
 * Stand-in for the maker's domain class of the same name (not in this repository): one named
 * setting of a cloud.
 */
public class CloudCustomisableDetails {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
