/*
 * Holds the creditor's account, agent, name and scheme ID and its list of direct debits for one
 * export. Debits join the batch through addDirectDebitInitiation, which links them back to it.
 * setMissingValues fills in defaults before export.
 */
package com.zennofen.domain;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Direct debits of one creditor, exported together.
 */
public class DirectDebitBatch {

	/**
	 * getEntries returns this list itself. A debit added to it directly skips the back-link.
	 */
	private final List<DirectDebitInitiation> entries = new ArrayList<>();
	private String acct_Id_IBAN;
	private String agt_FinInstnId_BIC;
	private String nm;
	private String initgPtyNm;
	/**
	 * This is used by each linked debit whose own creditor scheme ID is blank.
	 */
	private String cdtrSchmeId_Id;
	private SddFormat exportFormat;
	private String msgId;
	private boolean btchBookg;

	public List<DirectDebitInitiation> getEntries() {
		return entries;
	}

	public void addDirectDebitInitiation(DirectDebitInitiation tx) {
		// The back-link lets the debit's _UsingBatch getters fall back to this batch's IBAN and
		// scheme ID.
		tx.batch = this;
		entries.add(tx);
	}

	public String getMsgIdDefaultPrefix() {
		// This is the batch-type prefix. CreditTransferBatch uses SCT.
		return "SDD";
	}

	/**
	 * Fills what the entries and the batch leave blank with the defaults SEPA files take.
	 */
	public void setMissingValues() {
		for (DirectDebitInitiation tx : entries) {
			// Direct debits have no currency field, so only the end-to-end id is defaulted here.
			if (StringUtils.isBlank(tx.getEndToEndId())) {
				tx.setEndToEndId("NOTPROVIDED");
			}
		}
		// A name that is already set is kept. When both names are blank, the initiating party name
		// takes nm as it is.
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

	public String getCdtrSchmeId_Id() {
		return cdtrSchmeId_Id;
	}

	public void setCdtrSchmeId_Id(String cdtrSchmeId_Id) {
		this.cdtrSchmeId_Id = cdtrSchmeId_Id;
	}

	public SddFormat getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(SddFormat exportFormat) {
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
		// This is false unless set.
		this.btchBookg = btchBookg;
	}
}
