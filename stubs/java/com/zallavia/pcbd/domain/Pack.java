package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Stand-in for the maker's domain class of the same name (not in this repository): a pack of the
 * catalogue. Storage is in GB; active marks a pack that can still be ordered.
 */
public class Pack {
	private String skuName;
	private String skuCode;
	private String packType;
	private int minUserCount;
	private int maxUserCount;
	private long storageSize;
	private double cost;
	private String description;
	private long packValidFrom;
	private long packValidTill;
	private long subscriptionStartDate;
	private long subscriptionEndDate;
	private boolean subscriptionActive;
	private String subscriptionId;
	private List<Pack> addons;
	private String id;
	private String customerId;
	private String referenceNumber;
	private boolean active;

	public String getSkuName() {
		return skuName;
	}

	public void setSkuName(String skuName) {
		this.skuName = skuName;
	}

	public String getSkuCode() {
		return skuCode;
	}

	public void setSkuCode(String skuCode) {
		this.skuCode = skuCode;
	}

	public String getPackType() {
		return packType;
	}

	public void setPackType(String packType) {
		this.packType = packType;
	}

	public int getMinUserCount() {
		return minUserCount;
	}

	public void setMinUserCount(int minUserCount) {
		this.minUserCount = minUserCount;
	}

	public int getMaxUserCount() {
		return maxUserCount;
	}

	public void setMaxUserCount(int maxUserCount) {
		this.maxUserCount = maxUserCount;
	}

	public long getStorageSize() {
		return storageSize;
	}

	public void setStorageSize(long storageSize) {
		this.storageSize = storageSize;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getPackValidFrom() {
		return packValidFrom;
	}

	public void setPackValidFrom(long packValidFrom) {
		this.packValidFrom = packValidFrom;
	}

	public long getPackValidTill() {
		return packValidTill;
	}

	public void setPackValidTill(long packValidTill) {
		this.packValidTill = packValidTill;
	}

	public long getSubscriptionStartDate() {
		return subscriptionStartDate;
	}

	public void setSubscriptionStartDate(long subscriptionStartDate) {
		this.subscriptionStartDate = subscriptionStartDate;
	}

	public long getSubscriptionEndDate() {
		return subscriptionEndDate;
	}

	public void setSubscriptionEndDate(long subscriptionEndDate) {
		this.subscriptionEndDate = subscriptionEndDate;
	}

	public boolean isSubscriptionActive() {
		return subscriptionActive;
	}

	public void setSubscriptionActive(boolean subscriptionActive) {
		this.subscriptionActive = subscriptionActive;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public List<Pack> getAddons() {
		return addons;
	}

	public void setAddons(List<Pack> addons) {
		this.addons = addons;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
