/*
 * Converts a CIRI FBF input file named on the command line into one SEPA credit transfer XML file,
 * reading every option from the shared Main.commandLine. transformSct loads an optional JSON
 * template and checks the format and input options. CiriFBF128ToCreditTransferBatch then parses
 * the file into beans, and each bean is merged onto the template and given a date and debtor data.
 * The batch header is built from the first entry, every entry is validated, and the exported
 * content is written through a temporary file. Most failures return false, logging and calling
 * main.printHelpAndExit() first when exitOnFail is true, but a validation failure calls
 * System.exit(1) instead.
 */
package com.zennofen.cli;

import com.google.gson.Gson;
import com.zennofen.ciri.CiriFBF128Parser;
import com.zennofen.ciri.CiriFBF128ToCreditTransferBatch;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.License;
import com.zennofen.domain.SctFormat;
import com.zennofen.gui.Messages;
import com.zennofen.idgenerator.IdGenerator;
import com.zennofen.sepa.pain_001_001_03.SepaCtiExporter;
import com.zennofen.service.IbanBicConverterImpl;
import com.zennofen.validation.BicValidator;
import com.zennofen.validation.CreditTransferInitiationValidator;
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
import java.util.Arrays;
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

public class CIRIFBFFormatParser extends InputFormatParser {

    public CIRIFBFFormatParser(Main main) {
        super(main);
    }

	/**
	 * Returns true only after the output file has been moved into place. Passing false for
	 * exitOnFail lets a caller such as CIRIFormatParser try another input format after a false
	 * result.
	 */
	@Override
	public boolean transformSct(boolean exitOnFail) {
        CreditTransferInitiation txTemplate = null;

        String template = Main.commandLine.getOptionValue(Main.OPTION_TEMPLATE_LONG);
        // Without the template option, each transaction starts from a fresh bean rather than a
        // clone of the template.
        if (null != template) {
        	Path templatePath = Paths.get(template);
        	Gson gson = License.getGson();
			// The template is parsed as UTF-8 JSON into a single CreditTransferInitiation, using
			// the Gson instance supplied by License.
			try (Reader reader = Files.newBufferedReader(templatePath, StandardCharsets.UTF_8)) {
				txTemplate = gson.fromJson(reader, CreditTransferInitiation.class);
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
        try {
            // The option is upper-cased before lookup, so lower-case input matches. A missing
            // option leaves format null, and the resulting NullPointerException takes the same
            // branch as an unknown name rejected by valueOf.
            sctFormat = SctFormat.valueOf(format.toUpperCase());
        } catch (Exception e) {
            if (exitOnFail) {
                Main.log.error("SCT Format is not valid: " + format);
                main.printHelpAndExit();
            }
            return false;
        }

        Map<String, String> beanMap = null;
        try {
            // describe on a blank bean yields the names of its readable properties; only the key
            // set is used below.
            beanMap = BeanUtils.describe(new CreditTransferInitiation());
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
        	Main.log.error("Cannot find properties");
        }

        // A missing input option becomes an empty path, which canRead reports as unreadable, so it
        // fails like a missing file.
        File inputFile = new File(Main.commandLine.getOptionValue(Main.OPTION_INPUT_LONG, ""));
		if (!inputFile.canRead()) {
            if (exitOnFail) {
                Main.log.error("Cannot read input file: " + inputFile.toString());
                main.printHelpAndExit();
            }
            return false;
		}
		
		try {
			CreditTransferInitiation templateTx = new CreditTransferInitiation();
			
            CiriFBF128ToCreditTransferBatch importer = new CiriFBF128ToCreditTransferBatch(new IbanBicConverterImpl());
            CiriFBF128Parser inputParser = new CiriFBF128Parser(inputFile);
            // The parser must be set before parse(). Afterwards getBeans() yields the transactions
            // and getBatch() the header data read from the file.
            importer.setParser(inputParser);
            importer.parse();

            CreditTransferBatch batch = new CreditTransferBatch();
            LocalDate today = LocalDate.now();

            // Keeps only names that are also writable on a blank bean. Key and value are the same
            // name, so the map serves as the set of properties to copy.
            Map<String, String> propertyMap = new HashMap<>();
            for (String property : beanMap.keySet()) {
                if (PropertyUtils.isWriteable(templateTx, property)) {
                    propertyMap.put(property, property);
                }
            }

            PropertyUtilsBean beanUtils = new PropertyUtilsBean();
            
            for (CreditTransferInitiation tx : importer.getBeans()) {
                CreditTransferInitiation txNew = null;

                if (null != txTemplate) {
                    // cloneBean gives each transaction its own bean, so setters called below do
                    // not alter the template or earlier entries.
                    txNew = (CreditTransferInitiation) BeanUtils.cloneBean(txTemplate);
                } else {
                    txNew = new CreditTransferInitiation();
                }

                // Imported values override the template, but a null imported value leaves the
                // template's value in place. For example, a property set in the template and null
                // in the file keeps the template value.
                for (String propertyName : propertyMap.values()) {
                    Object value = beanUtils.getProperty(tx, propertyName);
                    if (value != null) {
                        beanUtils.setSimpleProperty(txNew, propertyName, value);
                    }
                }

                // A date three days before today is logged and replaced with today, while a date
                // next week is kept unchanged.
                if (null != txNew.getReqdExctnDt()) {
                    // move an execution date in the past to today
                    if (today.isAfter(txNew.getReqdExctnDt())) {
                        Main.log.info("Updating execution date " + txNew.getReqdExctnDt() + " to " + today);
                        txNew.setReqdExctnDt(today);
                    }
                } else {
                    // use today if execution date is missing
                	txNew.setReqdExctnDt(today);
                }
                
                // debtor is missing
                if (StringUtils.isBlank(txNew.getDbtrAcct_Id_IBAN())) {
                    // Runs only when the IBAN from the file and template is blank. It then takes
                    // account, BIC, name, city and street from the header the importer parsed.
                    txNew.setDbtrAcct_Id_IBAN(importer.getBatch().getAcct_Id_IBAN());
                    txNew.setDbtrAgt_FinInstnId_BIC(importer.getBatch().getAgt_FinInstnId_BIC());
                    txNew.setDbtr_Nm(importer.getBatch().getNm());
                    txNew.setDbtrCity(importer.getBatch().getCity());
                    txNew.setDbtrStreet(importer.getBatch().getStreet());
                }

                batch.addCreditTransferInitiation(txNew);
            }

            Main.log.info("Imported " + batch.getEntries().size() + " items.");

            // With no entries, the header fields, export format, message id and batch booking stay
            // unset, yet validation and export still run below.
            if (batch.getEntries().size() > 0) {
            	// Account, BIC and both names come from whichever entry the iterator returns
            	// first, even if other entries name a different debtor.
            	CreditTransferInitiation tx = batch.getEntries().iterator().next();
            	batch.setAcct_Id_IBAN(tx.getDbtrAcct_Id_IBAN());
                batch.setAgt_FinInstnId_BIC(tx.getDbtrAgt_FinInstnId_BIC());
                batch.setInitgPtyNm(tx.getDbtr_Nm());
                batch.setNm(tx.getDbtr_Nm());

                batch.setExportFormat(sctFormat);

                Main.log.info("Output format: " + Messages.getEnumTranslation(sctFormat));

                String msgId = Main.commandLine.getOptionValue(Main.OPTION_MSGID_LONG);
                // A blank option counts as absent. In that case an IdGenerator built from 0 and
                // the batch's default prefix supplies the id.
                if (StringUtils.isNotBlank(msgId)) {
                    batch.setMsgId(msgId);
                } else {
                    IdGenerator idgen = new IdGenerator(0, batch.getMsgIdDefaultPrefix());
                    batch.setMsgId(idgen.getBatchId());
                }
                
                // Batch booking is off only for the text false in any case. FALSE gives false,
                // while no, any other text or an absent option gives true.
                if (StringUtils.equalsIgnoreCase("false", Main.commandLine.getOptionValue(Main.OPTION_BATCHBOOKING_LONG))) {
                    batch.setBtchBookg(false);
                } else {
                    batch.setBtchBookg(true);
                }
            }

            batch.setMissingValues();

            // Built with IBAN and BIC validators and a currency set holding only EUR; the
            // remaining arguments are null, an empty set and false.
            CreditTransferInitiationValidator validator = new CreditTransferInitiationValidator(null, null,
                    new IbanValidator(), new BicValidator(),
                    new IbanValidator(), new HashSet<>(Arrays.asList(Currency.EUR)),
                    Collections.emptySet(), false, false);

            // The first invalid entry ends the process regardless of exitOnFail, so a caller
            // trying formats in turn never receives false for it.
            for (CreditTransferInitiation tx : batch.getEntries()) {
                IStatus status = validator.validateSimple(tx);
                if (!status.isOK()) {
                    Main.log.error("Invalid transaction \"" + tx.getEndToEndId() + "\": " + tx.getDbtrAcct_Id_IBAN_UsingBatch() + " -> " +
                                tx.getCdtrAcct_Id_IBAN() + " | " + tx.getInstdAmt());
                    Main.log.error(status.getMessage());
                    System.exit(1);
                }
            }

            SepaCtiExporter exporter = SepaCtiExporter.create(batch.getExportFormat());

            // Any count other than exactly one exported file, zero included, is treated as
            // failure.
            List<ExportedSepaXmlFile> files = exporter.exportCreditTransferBatchToFile(batch, Integer.MAX_VALUE, null, null);
            if (files.size() != 1) {
            	if (exitOnFail) {
	                Main.log.error("Only single output file is supported");
	                main.printHelpAndExit();
            	}
                return false;
            }

            // A missing output option makes Paths.get throw, and the catch below turns that into a
            // false result.
            Path path = Paths.get(Main.commandLine.getOptionValue(Main.OPTION_OUTPUT_LONG));
            // The temporary file lives in the target's own directory because ATOMIC_MOVE throws
            // AtomicMoveNotSupportedException across file stores. The dot prefix plus a random
            // UUID keeps its name apart from the target.
            Path tmpPath = path.toAbsolutePath().getParent().resolve("." + path.getFileName() + UUID.randomUUID().toString());
			// SYNC pushes each write to storage while the exclusive lock is held, so the bytes are
			// complete before the move exposes them under the real name.
			try (FileChannel channel = FileChannel.open(tmpPath, StandardOpenOption.CREATE,
					StandardOpenOption.SYNC, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
				channel.write(ByteBuffer.wrap(files.get(0).getContent()));
			}
			// Readers never see a partly written file under the final name. Whether an existing
			// target is replaced or the move throws depends on the platform, and a throw reaches
			// the catch below.
			Files.move(tmpPath, path, StandardCopyOption.ATOMIC_MOVE);
			
			return true;
		} catch (Exception e) {
            if (exitOnFail) {
                Main.log.error("Error: ", e);
                main.printHelpAndExit();
            }    
		}
		return false;
	}

	/**
	 * Direct debits are not handled for this input. The result is always false, after logging and
	 * printHelpAndExit when exitOnFail is true.
	 */
	@Override
	public boolean transformSdd(boolean exitOnFail) {
	    if (exitOnFail) {
        	Main.log.error("SDD not supported.");
            main.printHelpAndExit();
        }
		return false;
	}

}
