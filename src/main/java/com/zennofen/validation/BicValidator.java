package com.zennofen.validation;

/**
 * Checks the form of a BIC: 4 letters bank, 2 letters country, 2 letters or digits location and
 * an optional 3 letters or digits branch.
 */
public class BicValidator {

	public boolean isValid(String bic) {
		// Upper case only, 8 or 11 characters; spaces or lower case fail.
		return null != bic && bic.matches("[A-Z]{4}[A-Z]{2}[A-Z0-9]{2}([A-Z0-9]{3})?");
	}
}
