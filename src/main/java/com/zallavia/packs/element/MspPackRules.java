/*
 * Plain JavaBean tree of pack rules, bound by Jackson from mspPackRules.json in MspPackRuleConfig:
 * one MSP name and a list of Base entries. Each Base names a SKU with a quantity string, an
 * optional ChangeSku rule and a list of Addon entries. A ChangeSku gives a supported SKU and
 * old-to-new addon SKU name pairs. Jackson fills every type through its setters, so property names
 * must match the JSON keys.
 */
package com.zallavia.packs.element;

import java.util.ArrayList;
import java.util.List;

public class MspPackRules {
	private String mspName;
	/**
	 * Null when the JSON omits the key, or when the config falls back to an empty MspPackRules
	 * because the resource is missing.
	 */
	private List<Base> base;

	public String getMspName() {
		return mspName;
	}

	public void setMspName(String mspName) {
		this.mspName = mspName;
	}

	public List<Base> getBase() {
		return base;
	}

	public void setBase(List<Base> base) {
		this.base = base;
	}

	public static class ChangeSku {
		private String supportedSku;
		private List<ReplaceAddonPackAfterChangeSku> replaceAddonPackAfterChangeSku;

		public String getSupportedSku() {
			return supportedSku;
		}

		public void setSupportedSku(String supportedSku) {
			this.supportedSku = supportedSku;
		}

		public List<ReplaceAddonPackAfterChangeSku> getReplaceAddonPackAfterChangeSku() {
			// When unset, each call returns a new empty list and the field stays null, so callers
			// can loop without a null check.
			if(null == replaceAddonPackAfterChangeSku) {
				return new ArrayList<>();
			}
			return replaceAddonPackAfterChangeSku;
		}

		public void setReplaceAddonPackAfterChangeSku(
				List<ReplaceAddonPackAfterChangeSku> replaceAddonPackAfterChangeSku) {
			this.replaceAddonPackAfterChangeSku = replaceAddonPackAfterChangeSku;
		}

	}

	public static class Addon {
		private String skuName;
		private String numQuantity;

		public String getSkuName() {
			return skuName;
		}

		public void setSkuName(String skuName) {
			this.skuName = skuName;
		}

		public String getNumQuantity() {
			return numQuantity;
		}

		public void setNumQuantity(String numQuantity) {
			this.numQuantity = numQuantity;
		}
	}

	public static class ReplaceAddonPackAfterChangeSku {
		/**
		 * Kept next to the two-argument constructor because Jackson, by default, builds the object
		 * through a no-argument constructor before calling setters.
		 */
		public ReplaceAddonPackAfterChangeSku() {
		}
		public ReplaceAddonPackAfterChangeSku(String oldAddonSkuName, String newAddonSkuName) {
			this.oldAddonSkuName = oldAddonSkuName;
			this.newAddonSkuName = newAddonSkuName;
		}
		private String oldAddonSkuName;
		private String newAddonSkuName;
		public String getOldAddonSkuName() {
			return oldAddonSkuName;
		}
		public void setOldAddonSkuName(String oldAddonSkuName) {
			this.oldAddonSkuName = oldAddonSkuName;
		}
		public String getNewAddonSkuName() {
			return newAddonSkuName;
		}
		public void setNewAddonSkuName(String newAddonSkuName) {
			this.newAddonSkuName = newAddonSkuName;
		}
		@Override
		public String toString() {
			return "ReplaceAddonPackAfterChangeSku [oldAddonSkuName=" + oldAddonSkuName + ", newAddonSkuName="
					+ newAddonSkuName + "]";
		}
		
		
	}

	public static class Base {
		private String skuName;
		private String numQuantity;
		private ChangeSku changeSku;
		private List<Addon> addon;

		public String getSkuName() {
			return skuName;
		}

		public void setSkuName(String skuName) {
			this.skuName = skuName;
		}

		public String getNumQuantity() {
			return numQuantity;
		}

		public void setNumQuantity(String numQuantity) {
			this.numQuantity = numQuantity;
		}

		public ChangeSku getChangeSku() {
			return changeSku;
		}

		public void setChangeSku(ChangeSku changeSku) {
			this.changeSku = changeSku;
		}

		/**
		 * Unlike getReplaceAddonPackAfterChangeSku, this returns null when no addon list was set.
		 */
		public List<Addon> getAddon() {
			return addon;
		}

		public void setAddon(List<Addon> addon) {
			this.addon = addon;
		}

	}
}
