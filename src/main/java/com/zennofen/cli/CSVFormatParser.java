/*
 * Converts a CSV file named on the command line into one SEPA XML file, either credit transfers or
 * direct debits. Each transform reads a slash-separated property=column mapping, an optional JSON
 * template transaction and an output format from the shared static Main.commandLine. It then
 * parses rows with CsvImporter, copies mapped values onto a copy of the template, adjusts dates,
 * fills batch fields from the first entry, validates each entry, exports and writes the result
 * through a temporary file and a move. A setup or export failure calls main.printHelpAndExit()
 * when exitOnFail is set and then returns false.
 */
package com.zennofen.cli;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennofen.domain.CategoryPurposeCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.CreditTransferInitiationImportProfile;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiationImportProfile;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.MandateType;
import com.zennofen.domain.SctFormat;
import com.zennofen.domain.SddFormat;
import com.zennofen.gson.LocalDateTimeCalendarCompatibleTypeAdapter;
import com.zennofen.gson.LocalDateTypeAdapter;
import com.zennofen.gui.Messages;
import com.zennofen.idgenerator.IdGenerator;
import com.zennofen.importer.CsvImporter;
import com.zennofen.sepa.pain_001_001_03.SepaCtiExporter;
import com.zennofen.sepa.pain_008_001_02.SepaDdiExporter;
import com.zennofen.service.IbanBicConverterImpl;
import com.zennofen.validation.BicValidator;
import com.zennofen.validation.CreditTransferInitiationValidator;
import com.zennofen.validation.DirectDebitInitiationValidator;
import com.zennofen.validation.IbanValidator;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * The inherited main field is used only to call printHelpAndExit when a step fails and exitOnFail
 * is true.
 */
public class CSVFormatParser extends InputFormatParser {

	public CSVFormatParser(Main main) {
		super(main);
	}

	/**
	 * Returns true only after the output file has been moved into place; an entry that fails
	 * validation ends the process with status 1 whatever exitOnFail says.
	 */
	@Override
	public boolean transformSct(boolean exitOnFail) {
		String mapping = Main.commandLine.getOptionValue(Main.OPTION_MAP_LONG);
		if (StringUtils.isBlank(mapping)) {
			if (exitOnFail) {
			    Main.log.error("No mapping specified");
			    main.printHelpAndExit();
			}
			return false;
		}

		CreditTransferInitiation txTemplate = null;
		String template = Main.commandLine.getOptionValue(Main.OPTION_TEMPLATE_LONG);
		if (null != template) {
			Path templatePath = Paths.get(template);

			// The LocalDate and LocalDateTime adapters let java.time fields in the template JSON
			// be read, and "yyyy-MM-dd" covers java.util.Date fields.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").setPrettyPrinting().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter()).registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter()).create();

			try (Reader r = Files.newBufferedReader(templatePath, StandardCharsets.UTF_8);) {
				txTemplate = gson.fromJson(r, CreditTransferInitiation.class);
			} catch (IOException e) {
				if (exitOnFail) {
				    Main.log.error("Cannot open template file: " + template);
				    main.printHelpAndExit();
				}
				return false;
			}
		}

		SctFormat sctFormat = null;
		String format = Main.commandLine.getOptionValue(Main.OPTION_FORMAT_LONG);
		// A missing format option makes toUpperCase throw NullPointerException and an unknown name
		// makes valueOf throw, so both end in this catch and are reported as an invalid format.
		try {
			sctFormat = SctFormat.valueOf(format.toUpperCase());
		} catch (Exception e) {
			if (exitOnFail) {
			    Main.log.error("SCT Format is not valid: " + format);
			    main.printHelpAndExit();
			}
			return false;
		}

		Map<String, String> beanMap = null;
		// Comma separator, ISO dates and dot decimals are the defaults, and a mapping entry can
		// override them because each pair is also written onto this profile.
		CreditTransferInitiationImportProfile profile = new CreditTransferInitiationImportProfile();
		profile.setSeparator(",");
		profile.setDateFormat("yyyy-MM-dd");
		profile.setDecimalSeparator(".");
		Map<String, String> propertyMap = new HashMap<>();

		try {
			// The described property names are the only names accepted on the left of a mapping
			// pair, and the same keys are printed sorted when one is rejected.
			beanMap = BeanUtils.describe(profile);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
			Main.log.error("Cannot find properties");
		}

		// Only used to ask whether a mapped property is writable on the transaction type; it never
		// enters the batch.
		CreditTransferInitiation templateTx = new CreditTransferInitiation();

		// For example "a=X/b=Y" gives the pairs "a=X" and "b=Y"; empty pairs from "//" are dropped
		// by split.
		String[] pairs = StringUtils.split(mapping, '/');
		for (String pair : pairs) {

			String[] p = StringUtils.split(pair, '=');
			// A pair without '=' or with two of them fails, and so does "a=" because split drops
			// the empty token.
			if (p.length != 2) {
				if (exitOnFail) {
				    Main.log.error("Error in mapping: " + pair);
				    main.printHelpAndExit();
				}
				return false;
			}
			String property = p[0];
			String colName = p[1];

			Main.log.info(property + " maps to " + colName);

			try {
				// An unknown name is thrown into the shared catch so it gets the list of valid
				// properties.
				if (!beanMap.containsKey(property)) {
					throw new Exception();
				}
				BeanUtils.setProperty(profile, property, colName);
				// propertyMap runs from column name to property, so a column mapped twice keeps
				// only the later property; profile settings such as the separator are set above
				// but kept out of this map when the transaction has no writable property of that
				// name.
				if (PropertyUtils.isWriteable(templateTx, property)) {
					propertyMap.put(colName, property);
				}
			} catch (Exception e) {
				if (exitOnFail) {
				    Main.log.error("Property " + property + " is invalid.");

				    System.err.println("List of valid properties");

				    List<String> sorted = new ArrayList<>();
				    sorted.addAll(beanMap.keySet());
				    Collections.sort(sorted);
				    for (String prop : sorted) {
					    System.err.println("  " + prop);
				    }

				    main.printHelpAndExit();
				}
				return false;
			}
		}

		// A missing input option leaves an empty path, which the canRead check below handles like
		// any unreadable file.
		File inputFile = new File(Main.commandLine.getOptionValue(Main.OPTION_INPUT_LONG, ""));
		if (!inputFile.canRead()) {
			if (exitOnFail) {
			    Main.log.error("Cannot read input file: " + inputFile.toString());
			    main.printHelpAndExit();
			}
			return false;
		}

		CreditTransferBatch batch = new CreditTransferBatch();

		try {
			// Only the first character of the separator and decimal separator is passed, so a
			// longer value from the mapping is cut to one character and an empty one throws into
			// the catch below.
			CsvImporter<CreditTransferInitiation> importer = new CsvImporter<>(inputFile.toURI().toURL(), profile.getSeparator().charAt(0), null, profile.getDecimalSeparator().charAt(0), null, profile.getDateFormatForJava(), propertyMap, CreditTransferInitiation.class);
			importer.parse();

			PropertyUtilsBean beanUtils = new PropertyUtilsBean();

			LocalDate today = LocalDate.now();
			for (CreditTransferInitiation tx : importer.getBeans()) {
				CreditTransferInitiation txNew = null;
				if (null != txTemplate) {
					// Cloning per row gives each entry its own bean, so template values fill every
					// field the CSV does not map.
					txNew = (CreditTransferInitiation) BeanUtils.cloneBean(txTemplate);
				} else {
					txNew = new CreditTransferInitiation();
				}

				// Every mapped property is copied from the row, even when its value is null, so
				// mapped columns always win over the template.
				for (String p : propertyMap.values()) {
					beanUtils.setSimpleProperty(txNew, p, beanUtils.getProperty(tx, p));
				}

				// A date in the past is raised to today and a missing date becomes today; for
				// example a date three days before the run becomes the run day, while a future
				// date is kept.
				if (null != txNew.getReqdExctnDt()) {
					if (today.isAfter(txNew.getReqdExctnDt())) {
						Main.log.info("Updating execution date " + txNew.getReqdExctnDt() + " to " + today);
						txNew.setReqdExctnDt(today);
					}
				} else {
					txNew.setReqdExctnDt(today);
				}

				batch.addCreditTransferInitiation(txNew);
			}

			Main.log.info("Imported " + batch.getEntries().size() + " items.");

			// Batch account, BIC and name come from the first entry only; with no entries the
			// format, message id and batch booking also stay unset.
			if (batch.getEntries().size() > 0) {
				CreditTransferInitiation tx = batch.getEntries().iterator().next();
				batch.setAcct_Id_IBAN(tx.getDbtrAcct_Id_IBAN());
				batch.setAgt_FinInstnId_BIC(tx.getDbtrAgt_FinInstnId_BIC());
				batch.setNm(tx.getDbtr_Nm());

				batch.setExportFormat(sctFormat);
				Main.log.info("Output format: " + Messages.getEnumTranslation(sctFormat));

				String msgId = Main.commandLine.getOptionValue(Main.OPTION_MSGID_LONG);
				if (StringUtils.isNotBlank(msgId)) {
					batch.setMsgId(msgId);
				} else {
					IdGenerator idgen = new IdGenerator(0, batch.getMsgIdDefaultPrefix());
					batch.setMsgId(idgen.getBatchId());
				}

				// Batch booking stays on unless the option is "false" in any letter case; an
				// absent option or any other value leaves it on.
				if (StringUtils.equalsIgnoreCase("false", Main.commandLine.getOptionValue(Main.OPTION_BATCHBOOKING_LONG))) {
					batch.setBtchBookg(false);
				} else {
					batch.setBtchBookg(true);
				}
			}

			batch.setMissingValues();

			// Every Currency and every CategoryPurposeCode constant is passed as allowed.
			CreditTransferInitiationValidator validator = new CreditTransferInitiationValidator(null, null, new IbanValidator(), new BicValidator(), new IbanValidator(), new HashSet<>(Arrays.asList(Currency.values())), new HashSet<>(Arrays.asList(CategoryPurposeCode.values())), false, false);

			// Runs after setMissingValues, so validation sees the batch-level values; the first
			// invalid entry logs its ids, accounts and amount and exits before any file is
			// written.
			for (CreditTransferInitiation tx : batch.getEntries()) {
				IStatus status = validator.validateSimple(tx);
				if (!status.isOK()) {
				    Main.log.error("Invalid transaction \"" + tx.getEndToEndId() + "\": " + tx.getDbtrAcct_Id_IBAN_UsingBatch() + " -> " + tx.getCdtrAcct_Id_IBAN() + " | " + tx.getInstdAmt());
				    Main.log.error(status.getMessage());
					System.exit(1);
				}
			}

			SepaCtiExporter exporter = SepaCtiExporter.create(batch.getExportFormat());
			List<ExportedSepaXmlFile> files = exporter.exportCreditTransferBatchToFile(batch, Integer.MAX_VALUE, null, null);

			// The exporter returns a list of files, and only exactly one is accepted, since there
			// is a single output path.
			if (files.size() != 1) {
				if (exitOnFail) {
				    Main.log.error("Only single output file is supported");
				    main.printHelpAndExit();
				}
				return false;
			}

			// Atomic writing into file
			Path path = Paths.get(Main.commandLine.getOptionValue(Main.OPTION_OUTPUT_LONG));
			// The temporary file is hidden in the target's directory, for example "out.xml" gives
			// ".out.xml" plus a random UUID, so the move below stays within one directory.
			Path tmpPath = path.toAbsolutePath().getParent().resolve("." + path.getFileName() + UUID.randomUUID().toString());

			// SYNC pushes each write to storage before the move, and the exclusive lock is held
			// while the content is written.
			try (FileChannel channel = FileChannel.open(tmpPath, StandardOpenOption.CREATE, StandardOpenOption.SYNC, StandardOpenOption.WRITE);
					FileLock lock = channel.lock()) {
				channel.write(ByteBuffer.wrap(files.get(0).getContent()));
			}

			// The atomic move replaces the target in one step, so readers see either the earlier
			// file or the complete new one.
			Files.move(tmpPath, path, StandardCopyOption.ATOMIC_MOVE);

		} catch (Exception e) {
			if (exitOnFail) {
			    Main.log.error("Error: ", e);
			    main.printHelpAndExit();
			}
			return false;
		}
		return true;
	}

	/**
	 * Follows the same steps as transformSct, but with creditor fields at batch level, a
	 * collection date taken from the validator and a required creditor scheme id.
	 */
	@Override
	public boolean transformSdd(boolean exitOnFail) {
		String mapping = Main.commandLine.getOptionValue(Main.OPTION_MAP_LONG);
		if (StringUtils.isBlank(mapping)) {
			if (exitOnFail) {
			    Main.log.error("No mapping specified");
			    main.printHelpAndExit();
			}
			return false;
		}

		DirectDebitInitiation txTemplate = null;
		String template = Main.commandLine.getOptionValue(Main.OPTION_TEMPLATE_LONG);
		if (null != template) {
			Path templatePath = Paths.get(template);

			Gson gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd").serializeNulls().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter()).registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter()).create();

			// Prints an empty transaction as JSON to stderr, with nulls serialized, which shows
			// every field name a template can set.
			System.err.println(gson.toJson(new DirectDebitInitiation()));

			try (Reader r = Files.newBufferedReader(templatePath, StandardCharsets.UTF_8);) {
				txTemplate = gson.fromJson(r, DirectDebitInitiation.class);
			} catch (IOException e) {
				if (exitOnFail) {
				    Main.log.error("Cannot open template file: " + template);
				    main.printHelpAndExit();
				}
				return false;
			}
		}

		SddFormat sddFormat = null;
		String format = Main.commandLine.getOptionValue(Main.OPTION_FORMAT_LONG);
		try {
			sddFormat = SddFormat.valueOf(format.toUpperCase());
		} catch (Exception e) {
			if (exitOnFail) {
			    Main.log.error("SDD Format is not valid: " + format);
			    main.printHelpAndExit();
			}
			return false;
		}

		Map<String, String> beanMap = null;
		DirectDebitInitiationImportProfile profile = new DirectDebitInitiationImportProfile();
		profile.setSeparator(",");
		profile.setDateFormat("yyyy-MM-dd");
		profile.setDecimalSeparator(".");

		Map<String, String> propertyMap = new HashMap<>();

		try {
			beanMap = BeanUtils.describe(profile);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
		    Main.log.error("Cannot find properties");
		}

		DirectDebitInitiation templateTx = new DirectDebitInitiation();

		String[] pairs = StringUtils.split(mapping, '/');
		for (String pair : pairs) {
			String[] p = StringUtils.split(pair, '=');
			if (p.length != 2) {
				if (exitOnFail) {
				    Main.log.error("Error in mapping: " + pair);
				    main.printHelpAndExit();
				}
				return false;
			}
			String property = p[0];
			String colName = p[1];

			// The mapping is echoed to standard output here rather than to the log.
			System.out.println(property + " maps to " + colName);

			try {
				if (!beanMap.containsKey(property)) {
					throw new Exception();
				}
				BeanUtils.setProperty(profile, property, colName);
				if (PropertyUtils.isWriteable(templateTx, property)) {
					propertyMap.put(colName, property);
				}
			} catch (Exception e) {
				if (exitOnFail) {
				    Main.log.error("Property " + property + " is invalid.");

				    System.err.println("List of valid properties");

				    List<String> sorted = new ArrayList<>();
				    sorted.addAll(beanMap.keySet());
				    Collections.sort(sorted);
				    for (String prop : sorted) {
					    System.err.println("  " + prop);
				    }

				    main.printHelpAndExit();
				}
				return false;
			}
		}

		File inputFile = new File(Main.commandLine.getOptionValue(Main.OPTION_INPUT_LONG, ""));
		if (!inputFile.canRead()) {
			if (exitOnFail) {
			    Main.log.error("Cannot read input file: " + inputFile.toString());
			    main.printHelpAndExit();
			}
			return false;
		}

		Collection<MandateType> allowedMandateTypes = new ArrayList<>(Arrays.asList(MandateType.values()));
		// Built before import because it also supplies each entry's earliest collection date;
		// every MandateType constant is allowed.
		DirectDebitInitiationValidator validator = new DirectDebitInitiationValidator(null, null, null, new IbanValidator(), new BicValidator(), null, new IbanBicConverterImpl(), allowedMandateTypes, true, false);
		DirectDebitBatch batch = new DirectDebitBatch();

		try {
			CsvImporter<DirectDebitInitiation> importer = new CsvImporter<>(inputFile.toURI().toURL(), profile.getSeparator().charAt(0), null, profile.getDecimalSeparator().charAt(0), null, profile.getDateFormatForJava(), propertyMap, DirectDebitInitiation.class);
			importer.parse();

			PropertyUtilsBean beanUtils = new PropertyUtilsBean();

			for (DirectDebitInitiation tx : importer.getBeans()) {
				DirectDebitInitiation txNew = null;
				if (null != txTemplate) {
					txNew = (DirectDebitInitiation) BeanUtils.cloneBean(txTemplate);
				} else {
					txNew = new DirectDebitInitiation();
				}

				for (String p : propertyMap.values()) {
					beanUtils.setSimpleProperty(txNew, p, beanUtils.getProperty(tx, p));
				}

				// A requested collection date earlier than this date is raised to it and a missing
				// date is set to it, while a later date is kept.
				LocalDate minExecDate = validator.getNextPossibleDate(txNew, null);

				if (null != txNew.getReqdColltnDt()) {
					if (minExecDate.isAfter(txNew.getReqdColltnDt())) {
						Main.log.info("Updating requested collection date " + txNew.getReqdColltnDt() + " to " + minExecDate);
						txNew.setReqdColltnDt(minExecDate);
					}
				} else {
					txNew.setReqdColltnDt(minExecDate);
				}

				batch.addDirectDebitInitiation(txNew);
			}

			Main.log.info("Imported " + batch.getEntries().size() + " items.");

			if (batch.getEntries().size() > 0) {
				DirectDebitInitiation tx = batch.getEntries().iterator().next();
				// Batch account, BIC and name come from the creditor side of the first entry.
				batch.setAcct_Id_IBAN(tx.getCdtrAcct_Id_IBAN());
				batch.setAgt_FinInstnId_BIC(tx.getCdtrAgt_FinInstnId_BIC());
				batch.setNm(tx.getCdtr_Nm());

				batch.setExportFormat(sddFormat);
				Main.log.info("Output format: " + Messages.getEnumTranslation(sddFormat));

				String msgId = Main.commandLine.getOptionValue(Main.OPTION_MSGID_LONG);
				if (StringUtils.isNotBlank(msgId)) {
					batch.setMsgId(msgId);
				} else {
					IdGenerator idgen = new IdGenerator(0, batch.getMsgIdDefaultPrefix());
					batch.setMsgId(idgen.getBatchId());
				}

				if (StringUtils.equalsIgnoreCase("false", Main.commandLine.getOptionValue(Main.OPTION_BATCHBOOKING_LONG))) {
					batch.setBtchBookg(false);
				} else {
					batch.setBtchBookg(true);
				}
			}

			batch.setMissingValues();

			for (DirectDebitInitiation tx : batch.getEntries()) {
				IStatus status = validator.validateSimple(tx);
				if (!status.isOK()) {
				    Main.log.error("Invalid transaction \"" + tx.getEndToEndId() + "\": " + tx.getDbtrAcct_Id_IBAN() + " -> " + tx.getCdtrAcct_Id_IBAN_UsingBatch() + " | " + tx.getInstdAmt());
				    Main.log.error(status.getMessage());
					System.exit(1);
				}

				// Even an entry that passes validateSimple is rejected when
				// getCdtrSchmeId_Id_UsingBatch returns a blank value, ending the process with
				// status 1.
				if (StringUtils.isBlank(tx.getCdtrSchmeId_Id_UsingBatch())) {
					Main.log.error("Invalid transaction \"" + tx.getEndToEndId() + "\": " + tx.getDbtrAcct_Id_IBAN() + " -> " + tx.getCdtrAcct_Id_IBAN_UsingBatch() + " | " + tx.getInstdAmt());
					Main.log.error("Creditor ID has not been specified");
					System.exit(1);
				}
			}

			SepaDdiExporter exporter = SepaDdiExporter.create(batch.getExportFormat());
			List<ExportedSepaXmlFile> files = exporter.exportDirectDebitBatchToFile(batch, Integer.MAX_VALUE, null);

			if (files.size() != 1) {
				if (exitOnFail) {
				    Main.log.error("Only single output file is supported");
				    main.printHelpAndExit();
				}
				return false;
			}

			// Atomic writing into file
			Path path = Paths.get(Main.commandLine.getOptionValue(Main.OPTION_OUTPUT_LONG));
			// Same hidden temporary file in the target's directory as in transformSct, moved over
			// the output below.
			Path tmpPath = path.toAbsolutePath().getParent().resolve("." + path.getFileName() + UUID.randomUUID().toString());

			try (FileChannel channel = FileChannel.open(tmpPath, StandardOpenOption.CREATE, StandardOpenOption.SYNC, StandardOpenOption.WRITE);
					FileLock lock = channel.lock()) {
				channel.write(ByteBuffer.wrap(files.get(0).getContent()));
			}

			Files.move(tmpPath, path, StandardCopyOption.ATOMIC_MOVE);

		} catch (Exception e) {
			if (exitOnFail) {
			    Main.log.error("Error: ", e);
			    main.printHelpAndExit();
			}
			return false;
		}
		return true;
	}
}
