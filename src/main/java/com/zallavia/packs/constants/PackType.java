/*
 * Selects which packs a listing returns: base plans, add-ons, or both.
 */
package com.zallavia.packs.constants;

public enum PackType {

	BASE, ADDON, BOTH

}
