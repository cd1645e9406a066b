/*
 * Runs a command-line converter whose input format is picked with a mode option and whose output
 * kind is picked with a type option. The options are registered once when the class loads. run
 * parses the arguments into the shared static commandLine and checks the license. It then builds
 * the matching parser and calls its SCT or SDD transform. Any parse, license, mode or type failure
 * ends the process with exit status 1, and most failures print the usage text first.
 */
package com.zennofen.cli;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.persist.jpa.JpaPersistModule;
import com.zennofen.controller.Initializer;
import com.zennofen.dao.LicenseDao;
import com.zennofen.database.Database;
import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;
import com.zennofen.domain.SctFormat;
import com.zennofen.domain.SddFormat;
import com.zennofen.license.Product;
import com.zennofen.startup.Directories;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	/**
	 * Null until run parses the arguments. It is package-visible and static, so every parser built
	 * from this instance sees the same parsed arguments.
	 */
	static CommandLine commandLine = null;
	private static Options options = null;
	static Logger log = LoggerFactory.getLogger(Main.class);
	
	private static final String OPTION_MODE_SHORT = "m";
	private static final String OPTION_MODE_LONG = "mode";
	private static final String OPTION_FORMAT_SHORT = "f";	
	/**
	 * Lookups use only the long names, and Commons CLI resolves a long name even when the user
	 * typed the short form.
	 */
	static final String OPTION_FORMAT_LONG = "format";
	private static final String OPTION_TYPE_SHORT = "t";
	private static final String OPTION_TYPE_LONG = "type";
	private static final String OPTION_INPUT_SHORT = "i";	
	static final String OPTION_INPUT_LONG = "input";
	private static final String OPTION_OUTPUT_SHORT = "o";	
	static final String OPTION_OUTPUT_LONG = "output";
	static final String OPTION_MSGID_LONG = "msgid";
	static final String OPTION_MAP_LONG = "mapping";	
	static final String OPTION_TEMPLATE_LONG = "template";
	private static final String OPTION_LICENSE_SHORT = "l";	
	private static final String OPTION_LICENSE_LONG = "license";

	/**
	 * Set as a long-only option whose value is given as text, for example --btchbookg true.
	 */
	static final String OPTION_BATCHBOOKING_LONG = "btchbookg";
		
	private static final String MODE_CSV = "csv";
	private static final String MODE_CIRIVME = "cirivme";
	private static final String MODE_CIRIFBF = "cirifbf";
	private static final String MODE_CIRI = "ciri";

	private static final String TYPE_SDD = "SDD";
	private static final String TYPE_SCT = "SCT";

	static {
		options = new Options();
		
		options.addOption(OPTION_MODE_SHORT, OPTION_MODE_LONG, true, "Run ZENNOFEN CLI in mode <mode> (csv)");
		options.addOption(OPTION_INPUT_SHORT, OPTION_INPUT_LONG, true, "Input file");
		options.addOption(OPTION_OUTPUT_SHORT, OPTION_OUTPUT_LONG, true, "Output file");
		options.addOption(OPTION_TYPE_SHORT, OPTION_TYPE_LONG, true, "Output type (SCT, SDD)");
		
		// The format help lists every SctFormat and SddFormat constant joined by commas, so new
		// enum constants appear in the usage text without edits here.
		String descr = "SCT: " + StringUtils.join(SctFormat.values(), ',');
		descr += System.lineSeparator() + "SDD: " + StringUtils.join(SddFormat.values(), ',');
		
		options.addOption(OPTION_FORMAT_SHORT, OPTION_FORMAT_LONG, true, "Format. " + descr);
		// A null short name registers a long-only option, usable only as --mapping.
		options.addOption(null, OPTION_MAP_LONG, true, "Mapping");
		options.addOption(null, OPTION_MSGID_LONG, true, "Message ID");		
		options.addOption(null, OPTION_TEMPLATE_LONG, true, "Template file (JSON format)");		
		options.addOption(null, OPTION_BATCHBOOKING_LONG, true, "Batch booking (true/false)");

		options.addOption(OPTION_LICENSE_SHORT, OPTION_LICENSE_LONG, true, "License file");
	}
	
	public static enum Mode {
		CSV;
	}


	public static void main(String[] args) {

		// Launch Converter
		Main main = new Main();
		main.run(args);	
		
	}
	
	public void run(String[] args) {

		CommandLineParser parser = new DefaultParser();
		try {
			// On a parse error, printHelpAndExit stops the JVM, so the code below never sees a
			// null commandLine.
			commandLine = parser.parse(options, args);
		} catch (ParseException e) {
			log.error("Error parsing arguments: " + e.getMessage());
			printHelpAndExit();
		}
		
		// The license is checked before any mode handling, so an unlicensed run never builds a
		// parser or reads input.
		checkLicense();
	
		InputFormatParser inputParser = null;
		
		// A missing mode becomes the empty string and falls to the default branch. The match is
		// case-sensitive, so "CSV" is rejected.
		String modeVal = commandLine.getOptionValue(OPTION_MODE_LONG, "");
		switch(modeVal) {
			case MODE_CSV:
				readCsvOptions();
				inputParser = new CSVFormatParser(this);
				break;
	
			case MODE_CIRIVME:
				readCiriVmeOptions();
				inputParser =  new CIRIVMEFormatParser(this);
				break;

			case MODE_CIRIFBF:
				readCiriFbfOptions();
				inputParser =  new CIRIFBFFormatParser(this);
				break;

			case MODE_CIRI:
				readCiriOptions();
				inputParser =  new CIRIFormatParser(this);
				break;

			default:
				log.error("No or incorrect mode has been specified.");
				printHelpAndExit();
		}
			
		// The type is upper-cased before matching, so "-t sdd" becomes "SDD" and calls
		// transformSdd.
		String type = commandLine.getOptionValue(OPTION_TYPE_LONG, "").toUpperCase();
		switch(type) {
			case TYPE_SCT:
				inputParser.transformSct();
				break;
	
			case TYPE_SDD:
				inputParser.transformSdd();
				break;
	
			default:
				log.error("No or incorrect type (SCT/SDD) has been specified.");
				printHelpAndExit();
		}
	
	}
	
	// Checks the license and quits if not valid. Gets license from database or file 
	private void checkLicense() {
		
		// Check license
		License lic = null;
		// Without --license, the license is loaded from the application's embedded Derby database.
		String licFile = commandLine.getOptionValue(OPTION_LICENSE_LONG);
		
		if (null == licFile) {

			// Get license from own database
			try {
				File appDataDir = Directories.getDefaultAppDataDir();
				// The database lives in db/current under the default application data directory.
				File dbDir = new File(appDataDir, "db/current");
	
				Database db = new DerbyDatabase();
				db.setDbName(dbDir.getAbsolutePath());
	
				JpaPersistModule persistModule = db.getJpaPersistModule();
				// The injector holds only the persistence module. Initializer is requested before
				// the DAO, but its instance is discarded, so it is created only for the effects of
				// building it.
				Injector licInjector = Guice.createInjector(new com.google.inject.Module[] { persistModule });
				licInjector.getInstance(Initializer.class);
				LicenseDao dao = licInjector.getInstance(LicenseDao.class);	
				lic = dao.getLicense();
				// A missing license and a failed verification both become one exception, so the
				// single catch below reports them the same way.
				if (lic == null || !lic.verify())
					throw new Exception("Invalid license");
			} catch (Exception e) {
				lic = null;
				log.error("License check using database failed.");
				printHelpAndExit();
			}
		} else {
			Path licPath = Paths.get(licFile);
			if (null == licPath) {
				log.error("License file could not be found: " + licFile);
				printHelpAndExit();
			}
			
			try {
				// The whole file is read as UTF-8 text and parsed as JSON.
				lic = License.fromJson(new String(Files.readAllBytes(licPath), StandardCharsets.UTF_8));
				
				if (!lic.verify()) {
					log.error("License is invalid: " + licFile);
					printHelpAndExit();
				}
			} catch (IOException e) {
				log.error("Cannot read license from file: " + licFile);				
				printHelpAndExit();
			}
			
		}
		
		// Any valid license whose product is not ULTIMATE exits with status 1 without printing
		// usage.
		if (lic.getProduct() != Product.ULTIMATE) {
			log.error("Commandline version is only available in the Ultimate Edition." + System.lineSeparator() + "Please contact support@vendor.example if you wish to upgrade.");
			System.exit(1);
		}
		
	}
	
	/**
	 * Prints usage for every registered option, then exits with status 1. Callers rely on it never
	 * returning.
	 */
	void printHelpAndExit() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar zennofen-cli.jar", options);
		System.exit(1);
	}

	private void readCsvOptions() {
	}

	private void readCiriVmeOptions() {
	}

	private void readCiriFbfOptions() {
	}

	private void readCiriOptions() {
	}

}
