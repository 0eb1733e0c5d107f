/*
 * Holds the shared strings for pack orders: action words, pack type codes and add-on SKUs, the
 * backup-server sign-in identity, user-facing messages, and audit sentence templates that are
 * filled in with String.format.
 */
package com.zallavia.packs.constants;

public class OrderConstants {
	
	public static String VALIDATE = "validate";
	public static String EXECUTE = "execute";
	public static String PURCHASE = "purchase";
	/**
	 * These are pack type codes, and OrderError.ERROR_439 refers to a downgrade from the UB type
	 * to the MG type by these same codes.
	 */
	public static String MANAGED_DATA = "MG";
	public static String USER_BASED = "UB";
	public static String MANAGED_DATA_250GB_ADDON = "MGAD250";
	public static String MANAGED_DATA_5U_ADDON = "MGAD5U";
	/** SKU prefixes of the free base packs and of the server add-ons. */
	public static String FREEMIUM_PREFIX = "FRM";
	public static String SERVER_ADDON = "SRVAD";
	/** The account this module signs in to the backup server with. */
	public static String USERNAME = "AUTO_Pack_Manager";
	public static String PASSWORD = "CHANGE_ME_PACK_MANAGER_PASSWORD";
	public static String CLIENTTYPE = "pack-management-client";
	
	public static String ORDER_VALIDATION_ERROR="order validation error";
	
	public static String ORDER_SERVER_ERROR = "There is some problem at our end";
	public static String ORDER_TOKEN_AUTHENTICATION_MESSAGE="Api Verification Successfull";
	/**
	 * Each audit template ends with "for", so the formatted text is an open sentence. For example,
	 * String.format(ACTIVATE_BASE_PLAN, "R7", "MG") gives "with reference number: R7 placed a new
	 * purchase order for pack: MG for". Passing fewer arguments than there are %s markers throws
	 * MissingFormatArgumentException.
	 */
	public static String ACTIVATE_BASE_PLAN = "with reference number: %s placed a new purchase order for pack: %s for";
	/**
	 * The arguments are the reference number, then the pack moved from, then the pack moved to, in
	 * the order of the %s markers.
	 */
	public static String UPGRADE_AUDIT = "with reference number: %s placed an upgrade order from %s to %s for";
	public static String DOWNGRADE_AUDIT = "with reference number: %s placed a downgrade order from %s to %s for";
	/**
	 * A base plan change takes the same three arguments.
	 */
	public static String CHANGE_BASE_PLAN = "with reference number: %s placed a change base plan order from %s to %s for";
	public static String ACTIVATE_ADDON = "with reference number: %s placed an add pack order for pack: %s for";
	/**
	 * Takes the reference number, the new quantity, then the pack.
	 */
	public static String CHANGE_ADDON_QUANTITY = "with reference number: %s placed a change add-on quantity order to %s of pack: %s for";
	/**
	 * The remove, suspend, cancel and resume templates each take two arguments: the reference
	 * number, then the pack.
	 */
	public static String REMOVE_PACK_AUDIT = "with reference number: %s placed a remove pack order for pack: %s for";
	public static String SUSPEND_AUDIT = "with reference number: %s placed a suspend order for pack: %s for";
	public static String CANCEL_AUDIT = "with reference number: %s placed a cancel order for pack: %s for";
	public static String RESUME_AUDIT = "with reference number: %s placed a resume order for pack: %s for";

}
