/*
 * Holds the debtor's account, agent and address and its list of credit transfers for one export.
 * Transfers join the batch through addCreditTransferInitiation, which links them back to it.
 * setMissingValues fills in defaults before export.
 */
package com.zennofen.domain;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Credit transfers of one debtor (the ordering party), exported together.
 */
public class CreditTransferBatch {

	/**
	 * getEntries returns this list itself. A transfer added to it directly skips the back-link.
	 */
	private final List<CreditTransferInitiation> entries = new ArrayList<>();
	private String acct_Id_IBAN;
	private String agt_FinInstnId_BIC;
	private String nm;
	/**
	 * This is left blank unless set, and setMissingValues then copies nm into it.
	 */
	private String initgPtyNm;
	private String street;
	private String city;
	private SctFormat exportFormat;
	private String msgId;
	/**
	 * This is false unless set.
	 */
	private boolean btchBookg;

	public List<CreditTransferInitiation> getEntries() {
		return entries;
	}

	public void addCreditTransferInitiation(CreditTransferInitiation tx) {
		// The back-link lets getDbtrAcct_Id_IBAN_UsingBatch fall back to this batch's IBAN.
		tx.batch = this;
		entries.add(tx);
	}

	public String getMsgIdDefaultPrefix() {
		// This is the batch-type prefix. DirectDebitBatch uses SDD.
		return "SCT";
	}

	/**
	 * Fills what the entries and the batch leave blank with the defaults SEPA files take.
	 */
	public void setMissingValues() {
		for (CreditTransferInitiation tx : entries) {
			// Whitespace-only ids count as blank and are replaced as well.
			if (StringUtils.isBlank(tx.getEndToEndId())) {
				tx.setEndToEndId("NOTPROVIDED");
			}
			// Only a null currency is defaulted. A currency that was set is kept.
			if (null == tx.getCcy()) {
				tx.setCcy(Currency.EUR);
			}
		}
		// A name that is already set is kept. When both names are blank, the initiating party name
		// takes nm as it is, which may be null.
		if (StringUtils.isBlank(initgPtyNm)) {
			initgPtyNm = nm;
		}
	}

	public String getAcct_Id_IBAN() {
		return acct_Id_IBAN;
	}

	public void setAcct_Id_IBAN(String acct_Id_IBAN) {
		this.acct_Id_IBAN = acct_Id_IBAN;
	}

	public String getAgt_FinInstnId_BIC() {
		return agt_FinInstnId_BIC;
	}

	public void setAgt_FinInstnId_BIC(String agt_FinInstnId_BIC) {
		this.agt_FinInstnId_BIC = agt_FinInstnId_BIC;
	}

	public String getNm() {
		return nm;
	}

	public void setNm(String nm) {
		this.nm = nm;
	}

	public String getInitgPtyNm() {
		return initgPtyNm;
	}

	public void setInitgPtyNm(String initgPtyNm) {
		this.initgPtyNm = initgPtyNm;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public SctFormat getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(SctFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public boolean isBtchBookg() {
		return btchBookg;
	}

	public void setBtchBookg(boolean btchBookg) {
		this.btchBookg = btchBookg;
	}
}
