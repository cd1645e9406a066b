package com.zennofen.ciri;

import java.io.File;

/**
 * Reads a CIRI VME file: the layout of CiriFBF128Parser with record codes 11 and 12 and the BIC
 * of each account.
 */
public class CiriVME128Parser extends CiriFBF128Parser {

	public CiriVME128Parser(File file) {
		super(file);
	}

	@Override
	protected String getOrderingPartyCode() {
		return "11";
	}

	@Override
	protected String getPaymentCode() {
		return "12";
	}

	@Override
	protected Object[] getFields(boolean orderingParty) {
		// The column rules are the same as FBF. The 11-column BIC at 37 to 47 moves every later
		// field 11 columns right, for example name from 37 to 48.
		return orderingParty ? new Object[] { "iban", 3, 36, "bic", 37, 47, "name", 48, 82, "street", 83, 112, "city", 113, 128 }
				: new Object[] { "iban", 3, 36, "bic", 37, 47, "name", 48, 82, "amount", 83, 95, "date", 96, 103, "text", 104, 128 };
	}
}
