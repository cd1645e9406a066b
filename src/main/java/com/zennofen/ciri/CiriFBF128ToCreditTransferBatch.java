/*
 * Turns parsed CIRI records into a CreditTransferBatch for the ordering party and one
 * CreditTransferInitiation per payment record. setParser must be called before parse. parse takes
 * record 0 as the party and every later record as a payment, and getBatch and getBeans then hand
 * out the results.
 */
package com.zennofen.ciri;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.service.IbanBicConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the records of a CIRI parser into a batch holding the ordering party and one credit
 * transfer per payment. A BIC the file does not give comes from the IbanBicConverter.
 */
public class CiriFBF128ToCreditTransferBatch {

	private final IbanBicConverter ibanBicConverter;
	/**
	 * Null until setParser is called, and parse dereferences it.
	 */
	private CiriFBF128Parser parser = null;
	private CreditTransferBatch batch = null;
	/**
	 * The transfers are collected here, not in the batch's entries, and each call of parse appends
	 * to this list.
	 */
	private final List<CreditTransferInitiation> beans = new ArrayList<>();

	public CiriFBF128ToCreditTransferBatch(IbanBicConverter ibanBicConverter) {
		this.ibanBicConverter = ibanBicConverter;
	}

	public void setParser(CiriFBF128Parser parser) {
		this.parser = parser;
	}

	public void parse() throws IOException, ParseException {
		List<Map<String, String>> records = parser.parse();
		// The parser throws on a file with no lines, so index 0 always exists.
		Map<String, String> party = records.get(0);
		batch = new CreditTransferBatch();
		batch.setAcct_Id_IBAN(party.get("iban"));
		batch.setAgt_FinInstnId_BIC(getBic(party));
		batch.setNm(party.get("name"));
		batch.setStreet(party.get("street"));
		batch.setCity(party.get("city"));
		for (Map<String, String> payment : records.subList(1, records.size())) {
			CreditTransferInitiation tx = new CreditTransferInitiation();
			tx.setCdtrAcct_Id_IBAN(payment.get("iban"));
			tx.setCdtrAgt_FinInstnId_BIC(getBic(payment));
			tx.setCdtr_Nm(payment.get("name"));
			// The parser has already checked that the amount is digits only, so this cannot throw.
			// For example, 12345 cents becomes 123.45.
			tx.setInstdAmt(new BigDecimal(payment.get("amount")).movePointLeft(2));
			tx.setCcy(Currency.EUR);
			// A blank date column gives null.
			tx.setReqdExctnDt(CiriFBF128Parser.toDate(payment.get("date")));
			tx.setRmtInf_Ustrd(payment.get("text"));
			beans.add(tx);
		}
	}

	private String getBic(Map<String, String> record) {
		// FBF records have no bic key, so for them the converter's BIC is used. The converter is
		// called even when a BIC is present, because its result is the argument.
		return StringUtils.defaultIfBlank(record.get("bic"), ibanBicConverter.getBic(record.get("iban")));
	}

	public List<CreditTransferInitiation> getBeans() {
		return beans;
	}

	public CreditTransferBatch getBatch() {
		return batch;
	}
}
