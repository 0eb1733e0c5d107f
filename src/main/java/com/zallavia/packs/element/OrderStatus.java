/*
 * Pairs a status code with its message; both are set only by the constructor, because the class
 * has no setters.
 */
package com.zallavia.packs.element;

public class OrderStatus {
	private int statusCode;
	private String statusMessage;

	public OrderStatus(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
