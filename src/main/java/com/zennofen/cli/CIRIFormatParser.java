/*
 * Tries the input as CIRI VME first and then as CIRI FBF, passing false for exitOnFail to each so
 * that a failure returns false and the next format gets its turn.
 */
package com.zennofen.cli;

public class CIRIFormatParser extends InputFormatParser {

    public CIRIFormatParser(Main main) {
        super(main);
    }

	@Override
	public boolean transformSct(boolean exitOnFail) {
		CIRIVMEFormatParser vme = new CIRIVMEFormatParser(main);
		boolean vmeResult = vme.transformSct(false);
		if (vmeResult) {
			Main.log.info("Converted from CIRI VME");
			return true;
		}
		CIRIFBFFormatParser fbf = new CIRIFBFFormatParser(main);
		boolean fbfResult = fbf.transformSct(false);
		if (fbfResult) {
			Main.log.info("Converted from CIRI FBF");
			return true;
		}
		// Only when both attempts fail does exitOnFail decide whether to log and call
		// printHelpAndExit.
		if (exitOnFail) {
			Main.log.error("Not possible to convert as CIRI-file.");
            main.printHelpAndExit();
		}
		return false;
	}

	@Override
	public boolean transformSdd(boolean exitOnFail) {
	    if (exitOnFail) {
        	Main.log.error("SDD not supported.");
            main.printHelpAndExit();
        }
		return false;
	}

}
