package com.zallavia.paracloud.element;

import java.util.List;

/**
 * Stand-in for the maker's element class of the same name (not in this repository): the fields of
 * a mail; action names its template.
 */
public class EmailProps {
	private String action;
	private String actionOn;
	private String actionBy;
	private String cloudName;
	private String cloudURL;
	private String userName;
	private String loginUserName;
	private String password;
	private boolean toAdmins;
	private boolean toUser;
	private String skuName;
	private String purgeDataDate;
	private String userPool;
	private String serverPool;
	private String storagePool;
	private String attachFileName;
	private List<EmailRecipent> recipents;
	private List<EmailRecipent> notifyRecipents;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getCloudURL() {
		return cloudURL;
	}

	public void setCloudURL(String cloudURL) {
		this.cloudURL = cloudURL;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isToAdmins() {
		return toAdmins;
	}

	public void setToAdmins(boolean toAdmins) {
		this.toAdmins = toAdmins;
	}

	public boolean isToUser() {
		return toUser;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}

	public String getSkuName() {
		return skuName;
	}

	public void setSkuName(String skuName) {
		this.skuName = skuName;
	}

	public String getPurgeDataDate() {
		return purgeDataDate;
	}

	public void setPurgeDataDate(String purgeDataDate) {
		this.purgeDataDate = purgeDataDate;
	}

	public String getUserPool() {
		return userPool;
	}

	public void setUserPool(String userPool) {
		this.userPool = userPool;
	}

	public String getServerPool() {
		return serverPool;
	}

	public void setServerPool(String serverPool) {
		this.serverPool = serverPool;
	}

	public String getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(String storagePool) {
		this.storagePool = storagePool;
	}

	public String getAttachFileName() {
		return attachFileName;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public List<EmailRecipent> getNotifyRecipents() {
		return notifyRecipents;
	}

	public void setNotifyRecipents(List<EmailRecipent> notifyRecipents) {
		this.notifyRecipents = notifyRecipents;
	}
}
