package com.zennofen.domain;

/**
 * Category purpose of a credit transfer (ISO 20022 codes).
 */
public enum CategoryPurposeCode {
	/**
	 * Gson writes enums by constant name, so renaming a constant breaks saved JSON.
	 */
	SALA, PENS, SUPP, TRAD, TAXS;
}
