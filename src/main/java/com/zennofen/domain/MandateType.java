package com.zennofen.domain;

/**
 * Direct debit scheme of a mandate, written as the local instrument.
 */
public enum MandateType {
	/**
	 * Gson writes enums by constant name, so renaming a constant breaks saved JSON.
	 */
	CORE, B2B;
}
