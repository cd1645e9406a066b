package com.zennofen.domain;

/**
 * Currencies a transfer can be made in.
 */
public enum Currency {
	/**
	 * Gson writes enums by constant name, so renaming a constant breaks saved JSON.
	 */
	EUR, CHF, GBP, USD;
}
