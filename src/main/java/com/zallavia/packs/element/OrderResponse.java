/*
 * Mutable result of an order. OrderService.acknowledgeOrder and BaseOrderHandler.execute both take
 * one as an argument. Because execute returns void, a handler can pass results back only by
 * setting these fields or by throwing. Every field is null until set.
 */
package com.zallavia.packs.element;

public class OrderResponse {
	private String customerName;
	private String policyName;
	private String owner;
	private String skuCode;
	private String subscriptionId;
	private OrderStatus orderStatus;

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public OrderStatus getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(OrderStatus orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getSkuCode() {
		return skuCode;
	}

	public void setSkuCode(String skuCode) {
		this.skuCode = skuCode;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
