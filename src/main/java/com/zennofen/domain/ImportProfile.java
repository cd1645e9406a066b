package com.zennofen.domain;

/**
 * Separator, date format and decimal separator of a CSV import.
 */
public class ImportProfile {

	private String separator;
	private String dateFormat;
	private String decimalSeparator;

	/**
	 * The date format in Java's pattern letters, e.g. DD.MM.YYYY becomes dd.MM.yyyy.
	 */
	public String getDateFormatForJava() {
		// Only DD and YYYY change, so YYYY-MM-DD becomes yyyy-MM-dd. MM and the separators pass
		// through as they are. dateFormat must not be null.
		return dateFormat.replace("DD", "dd").replace("YYYY", "yyyy");
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}
}
