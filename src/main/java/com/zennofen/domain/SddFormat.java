package com.zennofen.domain;

/**
 * SEPA direct debit XML formats; the name gives the schema, e.g. pain.008.001.02.
 */
public enum SddFormat {
	/**
	 * The schema is the name in lower case with underscores as dots, so PAIN_008_003_02 is
	 * pain.008.003.02.
	 */
	PAIN_008_001_02, PAIN_008_003_02;
}
