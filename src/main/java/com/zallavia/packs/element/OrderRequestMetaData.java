/*
 * Mutable holder for one order's details: SKU name and type, policy name, a count of saved addons,
 * flags for reduced addon quantity and for downgrade, and the customer user. Unset fields keep
 * Java defaults: null references, 0 for savedAddons and false for both flags.
 */
package com.zallavia.packs.element;

import com.zallavia.paracloud.element.UserElement;

public class OrderRequestMetaData {
	
	private String skuName;
	
	private String skuType;
	
	private String policyName;
	
	private int savedAddons;
	
	private boolean addonQuantityReduced;
	
	private boolean downgrade;
	
	private UserElement customerUser;

	public String getSkuName() {
		return skuName;
	}

	public void setSkuName(String skuName) {
		this.skuName = skuName;
	}

	public String getSkuType() {
		return skuType;
	}

	public void setSkuType(String skuType) {
		this.skuType = skuType;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public int getSavedAddons() {
		return savedAddons;
	}

	public void setSavedAddons(int savedAddons) {
		this.savedAddons = savedAddons;
	}

	public boolean isAddonQuantityReduced() {
		return addonQuantityReduced;
	}

	public void setAddonQuantityReduced(boolean addonQuantityReduced) {
		this.addonQuantityReduced = addonQuantityReduced;
	}

	public boolean isDowngrade() {
		return downgrade;
	}

	public void setDowngrade(boolean downgrade) {
		this.downgrade = downgrade;
	}

	public UserElement getCustomerUser() {
		return customerUser;
	}

	public void setCustomerUser(UserElement customerUser) {
		this.customerUser = customerUser;
	}

	/**
	 * Leaves out customerUser, so the log text shows only the SKU, policy and addon fields.
	 */
	@Override
	public String toString() {
		return "OrderRequestMetaData [skuName=" + skuName + ", skuType=" + skuType + ", policyName=" + policyName
				+ ", savedAddons=" + savedAddons + ", addonQuantityReduced=" + addonQuantityReduced + ", downgrade="
				+ downgrade + "]";
	}
	
}
