/*
 * Holds one order as bound from the JSON body, with plain getters and setters and no checks of its
 * own. Blank, null or unknown values pass through unchanged to the code that reads them. The tests
 * fill the same fields directly and hand the object to OrderService.
 */
package com.zallavia.packs.element;

import com.zallavia.packs.constants.ActionType;
import com.zallavia.pcbd.domain.Cloud;

/**
 * The order that placeOrder reads as JSON; the controller sets cloud, token and
 * orderRequestMetaData.
 */
public class OrderRequest {
	/**
	 * The tests send VALIDATE, an empty string and an unrecognised word, and find each one
	 * rewritten here to VALIDATE with nothing stored; orders that change packs use EXECUTE.
	 */
	private String action;
	/**
	 * Picks the operation; the tests see a null value refused with status 409 before anything is
	 * created.
	 */
	private ActionType actionType;
	private String referenceNumber;
	private String customerId;
	private String customerName;
	private String userFirstName;
	private String userLastName;
	private String userEmail;
	private String userPhoneNumber;
	/**
	 * For a base-plan order this is the plan to take, and for ACTIVATE_ADDON it is the add-on; the
	 * tests see null, unknown and add-on codes on a new base-plan order all refused.
	 */
	private String skuCode;
	/**
	 * Names the existing pack for the orders on a subscription. For a quantity change it is the
	 * add-on's own subscription id, not the base pack's.
	 */
	private String subscriptionID;
	/**
	 * Kept as text; it is the total number of active copies wanted, so "3" turns one copy into
	 * three. The tests see null refused with 403 and "0" with 427 or 428.
	 */
	private String numQuantity;
	private Cloud cloud;
	private String token;
	private OrderRequestMetaData orderRequestMetaData;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getUserFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName;
	}

	public String getUserLastName() {
		return userLastName;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserPhoneNumber() {
		return userPhoneNumber;
	}

	public void setUserPhoneNumber(String userPhoneNumber) {
		this.userPhoneNumber = userPhoneNumber;
	}

	public String getSkuCode() {
		return skuCode;
	}

	public void setSkuCode(String skuCode) {
		this.skuCode = skuCode;
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public String getNumQuantity() {
		return numQuantity;
	}

	public void setNumQuantity(String numQuantity) {
		this.numQuantity = numQuantity;
	}

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public OrderRequestMetaData getOrderRequestMetaData() {
		return orderRequestMetaData;
	}

	public void setOrderRequestMetaData(OrderRequestMetaData orderRequestMetaData) {
		this.orderRequestMetaData = orderRequestMetaData;
	}

	/**
	 * The token, cloud and metadata are left out of this text.
	 */
	@Override
	public String toString() {
		// Personal fields such as email and phone number are included, so any log line built from
		// this text carries them.
		return "OrderRequest [action=" + action + ", actionType=" + actionType + ", referenceNumber="
				+ referenceNumber + ", customerId=" + customerId + ", customerName=" + customerName
				+ ", userFirstName=" + userFirstName + ", userLastName=" + userLastName + ", userEmail=" + userEmail
				+ ", userPhoneNumber=" + userPhoneNumber + ", skuCode=" + skuCode + ", subscriptionID="
				+ subscriptionID + ", numQuantity=" + numQuantity + "]";
	}
}
