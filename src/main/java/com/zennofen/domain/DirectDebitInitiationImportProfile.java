/*
 * Holds the name of a CSV column for each property of DirectDebitInitiation, under the same field
 * name. Separator, date format and decimal separator come from ImportProfile. Every field is a
 * String, because it holds a column name rather than a value.
 */
package com.zennofen.domain;

/**
 * Column names of a CSV import of direct debits, one property per mappable property of the transaction.
 */
public class DirectDebitInitiationImportProfile extends ImportProfile {

	private String endToEndId;
	/**
	 * This holds the name of the amount column. The decimal separator for it is kept in the
	 * inherited decimalSeparator.
	 */
	private String instdAmt;
	private String mndtId;
	/**
	 * This is the column of the mandate signature date. Its pattern is given by the inherited
	 * dateFormat.
	 */
	private String dtOfSgntr;
	/**
	 * The target property is a SequenceType enum, while this field holds only the column name.
	 */
	private String seqTp;
	/**
	 * The target property is a MandateType enum.
	 */
	private String mandateType;
	/**
	 * This is the column of the collection date. Its pattern also comes from dateFormat.
	 */
	private String reqdColltnDt;
	private String dbtr_Nm;
	private String dbtrAcct_Id_IBAN;
	private String dbtrAgt_FinInstnId_BIC;
	private String cdtr_Nm;
	/**
	 * The target property may be left blank per row, since the debit falls back to its batch's
	 * IBAN.
	 */
	private String cdtrAcct_Id_IBAN;
	private String cdtrAgt_FinInstnId_BIC;
	/**
	 * The target property may be left blank per row, since the debit falls back to its batch's
	 * scheme ID.
	 */
	private String cdtrSchmeId_Id;
	/**
	 * This is the column holding the remittance text.
	 */
	private String rmtInf_Ustrd;

	public String getEndToEndId() {
		return endToEndId;
	}

	public void setEndToEndId(String endToEndId) {
		this.endToEndId = endToEndId;
	}

	public String getInstdAmt() {
		return instdAmt;
	}

	public void setInstdAmt(String instdAmt) {
		this.instdAmt = instdAmt;
	}

	public String getMndtId() {
		return mndtId;
	}

	public void setMndtId(String mndtId) {
		this.mndtId = mndtId;
	}

	public String getDtOfSgntr() {
		return dtOfSgntr;
	}

	public void setDtOfSgntr(String dtOfSgntr) {
		this.dtOfSgntr = dtOfSgntr;
	}

	public String getSeqTp() {
		return seqTp;
	}

	public void setSeqTp(String seqTp) {
		this.seqTp = seqTp;
	}

	public String getMandateType() {
		return mandateType;
	}

	public void setMandateType(String mandateType) {
		this.mandateType = mandateType;
	}

	public String getReqdColltnDt() {
		return reqdColltnDt;
	}

	public void setReqdColltnDt(String reqdColltnDt) {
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
		// This returns the column name, not a remittance text.
		return rmtInf_Ustrd;
	}

	public void setRmtInf_Ustrd(String rmtInf_Ustrd) {
		this.rmtInf_Ustrd = rmtInf_Ustrd;
	}
}
