/*
 * Base for input converters: subclasses implement both transforms, and the no-argument forms call
 * them with exitOnFail true.
 */
package com.zennofen.cli;

public abstract class InputFormatParser {

	protected Main main = null;
	
	public InputFormatParser(Main main) {
		this.main = main;
	}

	public abstract boolean transformSct(boolean exitOnFail);

	public abstract boolean transformSdd(boolean exitOnFail);

	public void transformSct() {
		transformSct(true);
	}

	public void transformSdd() {
		transformSdd(true);
	}
}
