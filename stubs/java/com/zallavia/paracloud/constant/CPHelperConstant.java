package com.zallavia.paracloud.constant;

/**
 * Stand-in for the maker's constants (not in this repository).
 */
public class CPHelperConstant {

	/** The name of the cloud detail that licenses server backup. */
	public static final String WINDOWS_SERVER_BACKUP_LICENSE = "Windows Server Backup License";
}
