/*
 * Holds the data of one direct debit, including its mandate, sequence and collection date. The
 * creditor IBAN and scheme ID each fall back to the linked batch's values when the debit's own
 * value is blank. The other fields are plain bean properties.
 */
package com.zennofen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

/**
 * One SEPA direct debit. The field names are the property names used by the CSV mapping, the
 * import profile and the template JSON.
 */
public class DirectDebitInitiation {

	private String endToEndId;
	/**
	 * This is the amount in currency units. The class has no currency field.
	 */
	private BigDecimal instdAmt;
	/**
	 * This is the mandate id, stored as given.
	 */
	private String mndtId;
	/**
	 * Null until set.
	 */
	private LocalDate dtOfSgntr;
	/**
	 * The sequence type is null until set.
	 */
	private SequenceType seqTp;
	/**
	 * The mandate scheme is null until set.
	 */
	private MandateType mandateType;
	/**
	 * Null until set.
	 */
	private LocalDate reqdColltnDt;
	private String dbtr_Nm;
	private String dbtrAcct_Id_IBAN;
	private String dbtrAgt_FinInstnId_BIC;
	private String cdtr_Nm;
	/**
	 * May be blank, in which case getCdtrAcct_Id_IBAN_UsingBatch supplies the batch's IBAN.
	 */
	private String cdtrAcct_Id_IBAN;
	private String cdtrAgt_FinInstnId_BIC;
	/**
	 * May be blank, in which case getCdtrSchmeId_Id_UsingBatch supplies the batch's scheme ID.
	 */
	private String cdtrSchmeId_Id;
	private String rmtInf_Ustrd;

	// Set by the batch; transient and without accessors, so Gson and bean copying ignore it.
	transient DirectDebitBatch batch;

	/**
	 * The creditor IBAN of this debit, else the one of its batch.
	 */
	public String getCdtrAcct_Id_IBAN_UsingBatch() {
		// Example: with an empty own IBAN and a linked batch, the batch's IBAN is returned. With
		// no batch, the empty string comes back.
		return (StringUtils.isBlank(cdtrAcct_Id_IBAN) && null != batch) ? batch.getAcct_Id_IBAN() : cdtrAcct_Id_IBAN;
	}

	/**
	 * The creditor scheme ID of this debit, else the one of its batch.
	 */
	public String getCdtrSchmeId_Id_UsingBatch() {
		// Example: with a null own ID and a linked batch, the batch's cdtrSchmeId_Id is returned,
		// which may itself be blank.
		return (StringUtils.isBlank(cdtrSchmeId_Id) && null != batch) ? batch.getCdtrSchmeId_Id() : cdtrSchmeId_Id;
	}

	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(String endToEndId) {
		// A blank value is replaced with NOTPROVIDED by DirectDebitBatch.setMissingValues.
		this.endToEndId = endToEndId;
	}

	public BigDecimal getInstdAmt() {
		return instdAmt;
	}

	public void setInstdAmt(BigDecimal instdAmt) {
		this.instdAmt = instdAmt;
	}

	public String getMndtId() {
		return mndtId;
	}

	public void setMndtId(String mndtId) {
		this.mndtId = mndtId;
	}

	public LocalDate getDtOfSgntr() {
		return dtOfSgntr;
	}

	public void setDtOfSgntr(LocalDate dtOfSgntr) {
		this.dtOfSgntr = dtOfSgntr;
	}

	public SequenceType getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(SequenceType seqTp) {
		this.seqTp = seqTp;
	}

	public MandateType getMandateType() {
		return mandateType;
	}

	public void setMandateType(MandateType mandateType) {
		this.mandateType = mandateType;
	}

	public LocalDate getReqdColltnDt() {
		return reqdColltnDt;
	}

	public void setReqdColltnDt(LocalDate reqdColltnDt) {
		this.reqdColltnDt = reqdColltnDt;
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

	public String getCdtrSchmeId_Id() {
		return cdtrSchmeId_Id;
	}

	public void setCdtrSchmeId_Id(String cdtrSchmeId_Id) {
		this.cdtrSchmeId_Id = cdtrSchmeId_Id;
	}

	public String getRmtInf_Ustrd() {
		return rmtInf_Ustrd;
	}

	public void setRmtInf_Ustrd(String rmtInf_Ustrd) {
		// This stores the text unchanged, whatever its length.
		this.rmtInf_Ustrd = rmtInf_Ustrd;
	}
}
