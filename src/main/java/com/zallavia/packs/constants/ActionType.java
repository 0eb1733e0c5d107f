package com.zallavia.packs.constants;

/**
 * The order's actionType. Each value that changes packs has an audit format in OrderConstants,
 * under its own name or as *_AUDIT; IS_EMAIL_REGISTERED only looks the email up.
 */
public enum ActionType {

	ACTIVATE_BASE_PLAN, CHANGE_BASE_PLAN, ACTIVATE_ADDON, CHANGE_ADDON_QUANTITY, SUSPEND, CANCEL, RESUME, IS_EMAIL_REGISTERED

}
