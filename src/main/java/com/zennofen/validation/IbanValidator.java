package com.zennofen.validation;

import java.math.BigInteger;

/**
 * Checks an IBAN: country code, check digits, 11 to 30 letters or digits, modulo 97 equal to 1.
 */
public class IbanValidator {

	private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

	public boolean isValid(String iban) {
		// Upper case without spaces, 15 to 34 characters in all.
		if (null == iban || !iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
			return false;
		}
		StringBuilder digits = new StringBuilder();
		// Moves the first four characters to the end and maps each character to its base-36 value:
		// digits stay as they are, and A to Z become 10 to 35.
		for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
			digits.append(Character.digit(c, 36));
		}
		return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue() == 1;
	}
}
