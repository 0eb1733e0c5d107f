package com.zallavia.packs.constants;

public class OrderConstants {
	
	public static String VALIDATE = "validate";
	public static String PURCHASE = "purchase";
	public static String MANAGED_DATA = "MG";
	public static String USER_BASED = "UB";
	public static String MANAGED_DATA_250GB_ADDON = "MGAD250";
	public static String MANAGED_DATA_5U_ADDON = "MGAD5U";
	
	public static String ORDRER_VALIDATION_ERROR="order validation error";
	
	public static String ORDRER_SERVER_ERROR = "There is some problem at our end";
	public static String ORDER_TOKEN_AUTHENTICATION_MESSAGE="Api Verification Successfull";
	/**
	 * Templates take the reference number, then the pack. Each one ends in "for", so the formatted
	 * text is a fragment that needs more text appended.
	 */
	public static String NEW_PURCHASE_AUDIT = "with reference number: %s placed a new purchase order for pack: %s for";
	/**
	 * Upgrade and downgrade take three arguments: reference number, old pack, new pack.
	 */
	public static String UPGRADE_AUDIT = "with reference number: %s placed an upgrade order from %s to %s for";
	public static String DOWNGRADE_AUDIT = "with reference number: %s placed a downgrade order from %s to %s for";
	public static String ADD_PACK_AUDIT = "with reference number: %s placed an add pack order for pack: %s for";
	public static String REMOVE_PACK_AUDIT = "with reference number: %s placed a remove pack order for pack: %s for";
	public static String SUSPEND_AUDIT = "with reference number: %s placed a suspend order for pack: %s for";
	public static String CANCEL_AUDIT = "with reference number: %s placed a cancel order for pack: %s for";
	public static String RESUME_AUDIT = "with reference number: %s placed a resume order for pack: %s for";

}
