package com.zennofen.domain;

/**
 * SEPA credit transfer XML formats; the name gives the schema, e.g. pain.001.001.03.
 */
public enum SctFormat {
	/**
	 * The schema is the name in lower case with underscores as dots, so PAIN_001_003_03 is
	 * pain.001.003.03.
	 */
	PAIN_001_001_03, PAIN_001_003_03;
}
