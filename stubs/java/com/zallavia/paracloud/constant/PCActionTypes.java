package com.zallavia.paracloud.constant;

/**
 * Stand-in for the maker's audit action types (not in this repository), with their numeric values.
 */
public enum PCActionTypes {

	ACTIVATE_BASE_PLAN(101), CHANGE_BASE_PLAN(102), ACTIVATE_ADDON(103), CHANGE_ADDON_QUANTITY(104), SUSPEND(105),
	CANCEL(106), RESUME(107);

	private final int actionTypeValue;

	PCActionTypes(int actionTypeValue) {
		this.actionTypeValue = actionTypeValue;
	}

	public int getActionTypeValue() {
		return actionTypeValue;
	}
}
