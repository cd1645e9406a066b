/*
 * Holds the data of one credit transfer as a plain bean with getters and setters. Its one computed
 * value is the debtor IBAN, which falls back to the batch's IBAN when the transfer's own is blank.
 */
package com.zennofen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

/**
 * One SEPA credit transfer. The field names are the property names used by the CSV mapping, the
 * import profile and the template JSON.
 */
public class CreditTransferInitiation {

	private String endToEndId;
	/**
	 * This is the amount in currency units, for example 123.45. The CIRI import moves the cents
	 * two places to get it.
	 */
	private BigDecimal instdAmt;
	/**
	 * Null until set. CreditTransferBatch.setMissingValues fills in EUR.
	 */
	private Currency ccy;
	private CategoryPurposeCode ctgyPurp;
	/**
	 * Null when no date was given, for example when a CIRI date column is blank.
	 */
	private LocalDate reqdExctnDt;
	private String dbtr_Nm;
	/**
	 * May be blank, in which case getDbtrAcct_Id_IBAN_UsingBatch supplies the batch's IBAN.
	 */
	private String dbtrAcct_Id_IBAN;
	private String dbtrAgt_FinInstnId_BIC;
	private String dbtrStreet;
	private String dbtrCity;
	private String cdtr_Nm;
	/**
	 * This is the payee's account, as filled from the IBAN column of a CIRI payment record.
	 */
	private String cdtrAcct_Id_IBAN;
	private String cdtrAgt_FinInstnId_BIC;
	/**
	 * This is the unstructured remittance text, such as the text column of a CIRI payment record.
	 */
	private String rmtInf_Ustrd;

	// Set by the batch; transient and without accessors, so Gson and bean copying ignore it.
	transient CreditTransferBatch batch;

	/**
	 * The debtor IBAN of this transfer, else the one of its batch.
	 */
	public String getDbtrAcct_Id_IBAN_UsingBatch() {
		// Example: with an own value of two spaces and a linked batch, the batch's IBAN is
		// returned. Without a batch, the blank own value comes back unchanged.
		return (StringUtils.isBlank(dbtrAcct_Id_IBAN) && null != batch) ? batch.getAcct_Id_IBAN() : dbtrAcct_Id_IBAN;
	}

	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(String endToEndId) {
		this.endToEndId = endToEndId;
	}

	public BigDecimal getInstdAmt() {
		return instdAmt;
	}

	public void setInstdAmt(BigDecimal instdAmt) {
		this.instdAmt = instdAmt;
	}

	public Currency getCcy() {
		return ccy;
	}

	public void setCcy(Currency ccy) {
		this.ccy = ccy;
	}

	public CategoryPurposeCode getCtgyPurp() {
		return ctgyPurp;
	}

	public void setCtgyPurp(CategoryPurposeCode ctgyPurp) {
		this.ctgyPurp = ctgyPurp;
	}

	public LocalDate getReqdExctnDt() {
		return reqdExctnDt;
	}

	public void setReqdExctnDt(LocalDate reqdExctnDt) {
		this.reqdExctnDt = reqdExctnDt;
	}

	public String getDbtr_Nm() {
		return dbtr_Nm;
	}

	public void setDbtr_Nm(String dbtr_Nm) {
		this.dbtr_Nm = dbtr_Nm;
	}

	public String getDbtrAcct_Id_IBAN() {
		return dbtrAcct_Id_IBAN;
	}

	public void setDbtrAcct_Id_IBAN(String dbtrAcct_Id_IBAN) {
		this.dbtrAcct_Id_IBAN = dbtrAcct_Id_IBAN;
	}

	public String getDbtrAgt_FinInstnId_BIC() {
		return dbtrAgt_FinInstnId_BIC;
	}

	public void setDbtrAgt_FinInstnId_BIC(String dbtrAgt_FinInstnId_BIC) {
		this.dbtrAgt_FinInstnId_BIC = dbtrAgt_FinInstnId_BIC;
	}

	public String getDbtrStreet() {
		return dbtrStreet;
	}

	public void setDbtrStreet(String dbtrStreet) {
		this.dbtrStreet = dbtrStreet;
	}

	public String getDbtrCity() {
		return dbtrCity;
	}

	public void setDbtrCity(String dbtrCity) {
		this.dbtrCity = dbtrCity;
	}

	public String getCdtr_Nm() {
		return cdtr_Nm;
	}

	public void setCdtr_Nm(String cdtr_Nm) {
		this.cdtr_Nm = cdtr_Nm;
	}

	public String getCdtrAcct_Id_IBAN() {
		return cdtrAcct_Id_IBAN;
	}

	public void setCdtrAcct_Id_IBAN(String cdtrAcct_Id_IBAN) {
		this.cdtrAcct_Id_IBAN = cdtrAcct_Id_IBAN;
	}

	public String getCdtrAgt_FinInstnId_BIC() {
		return cdtrAgt_FinInstnId_BIC;
	}

	public void setCdtrAgt_FinInstnId_BIC(String cdtrAgt_FinInstnId_BIC) {
		this.cdtrAgt_FinInstnId_BIC = cdtrAgt_FinInstnId_BIC;
	}

	public String getRmtInf_Ustrd() {
		return rmtInf_Ustrd;
	}

	public void setRmtInf_Ustrd(String rmtInf_Ustrd) {
		this.rmtInf_Ustrd = rmtInf_Ustrd;
	}
}
