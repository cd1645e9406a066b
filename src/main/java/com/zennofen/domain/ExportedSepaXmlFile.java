package com.zennofen.domain;

/**
 * One exported SEPA XML document.
 */
public class ExportedSepaXmlFile {

	private final byte[] content;

	public ExportedSepaXmlFile(byte[] content) {
		// The array is kept and returned as given, not copied.
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
