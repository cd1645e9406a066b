package com.zennofen.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Looks the bank up in bic.properties beside this class, keyed by the IBAN's country code and the
 * bank code that follows the check digits (e.g. DE37040044 or LU001).
 */
public class IbanBicConverterImpl implements IbanBicConverter {

	private static final Properties BANKS = new Properties();

	static {
		// A missing file gives a null stream; loading from it fails class initialisation.
		try (InputStream in = IbanBicConverterImpl.class.getResourceAsStream("bic.properties")) {
			BANKS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getBic(String iban) {
		// The longest listed bank code that the account part starts with.
		for (int end = null == iban ? 0 : iban.length(); end > 4; end--) {
			// Tries the longest key first. For DE89370400440532013000 it tries
			// DE370400440532013000, then shorter keys down to DE3. A null IBAN or one shorter than
			// 5 characters returns null.
			String bic = BANKS.getProperty(iban.substring(0, 2) + iban.substring(4, end));
			if (null != bic) {
				return bic;
			}
		}
		return null;
	}
}
