package com.zallavia.packs.constants;

/**
 * Each value has a matching *_AUDIT format string in OrderConstants.
 */
public enum OrderType {

	NEW_PURCHASE, UPGRADE, DOWNGRADE, ADD_PACK, REMOVE_PACK, SUSPEND, CANCEL,RESUME

}
