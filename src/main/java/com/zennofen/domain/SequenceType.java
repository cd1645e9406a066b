package com.zennofen.domain;

/**
 * Sequence type of a direct debit under its mandate.
 */
public enum SequenceType {
	/**
	 * Gson writes enums by constant name, so renaming a constant breaks saved JSON.
	 */
	FRST, RCUR, OOFF, FNAL;
}
