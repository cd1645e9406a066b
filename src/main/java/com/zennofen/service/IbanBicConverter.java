package com.zennofen.service;

/**
 * Finds the BIC of the bank that holds an IBAN.
 */
public interface IbanBicConverter {

	/**
	 * The BIC, or null if the bank is not known.
	 */
	String getBic(String iban);
}
