/*
 * Writes a credit transfer batch as one or more pain.001 documents with the helpers of
 * SepaXmlExporter. The entries are cut into runs of at most the file limit. Each run becomes one
 * document whose group header counts and sums all of its entries. Inside a document, entries are
 * grouped by execution date, debtor IBAN and category purpose into PmtInf blocks. A block takes
 * its header fields from the group's first entry, with batch values as fallback, and then writes
 * one CdtTrfTxInf per entry. startDocument creates a new writer for each document and endDocument
 * closes it, so the two calls must alternate.
 */
package com.zennofen.sepa.pain_001_001_03;

import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.SctFormat;
import com.zennofen.sepa.SepaXmlExporter;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a credit transfer batch as SEPA pain.001 documents (CstmrCdtTrfInitn).
 */
public class SepaCtiExporter extends SepaXmlExporter {

	private SepaCtiExporter(SctFormat format) {
		super(format);
	}

	public static SepaCtiExporter create(SctFormat format) {
		return new SepaCtiExporter(format);
	}

	/**
	 * One document per run of at most maxTransactionsPerFile entries, none for an empty batch, with
	 * one PmtInf per execution date, debtor account and category purpose. A null creation time
	 * means now; a null PmtInfId prefix means the message ID.
	 */
	public List<ExportedSepaXmlFile> exportCreditTransferBatchToFile(CreditTransferBatch batch, int maxTransactionsPerFile, LocalDateTime creationTime, String pmtInfIdPrefix) throws XMLStreamException {
		List<ExportedSepaXmlFile> files = new ArrayList<>();
		// defaultString replaces only null, not blank. For example, the prefix "MSG-1" gives the
		// PmtInfIds "MSG-1-1", "MSG-1-2", and so on.
		String prefix = StringUtils.defaultString(pmtInfIdPrefix, batch.getMsgId());
		for (List<CreditTransferInitiation> part : split(batch.getEntries(), maxTransactionsPerFile)) {
			startDocument("CstmrCdtTrfInitn", batch.getMsgId(), creationTime, amounts(part), batch.getInitgPtyNm());
			// The counter restarts for each document, so each file of a split batch uses the same
			// PmtInfIds.
			int count = 0;
			// The key is a List, and lists compare element by element. Entries with a null
			// category purpose therefore form their own group, and the key itself is never null.
			for (List<CreditTransferInitiation> group : group(part, tx -> Arrays.asList(tx.getReqdExctnDt(), tx.getDbtrAcct_Id_IBAN_UsingBatch(), tx.getCtgyPurp()))) {
				// A group is never empty. Its entries agree on date, debtor IBAN and category
				// purpose, so the first entry's values hold for the whole group.
				CreditTransferInitiation first = group.get(0);
				startPaymentInformation(prefix + "-" + ++count, "TRF", batch.isBtchBookg(), amounts(group));
				writer.writeStartElement("PmtTpInf");
				element("SvcLvl/Cd", "SEPA");
				if (null != first.getCtgyPurp()) {
					element("CtgyPurp/Cd", first.getCtgyPurp());
				}
				writer.writeEndElement();
				element("ReqdExctnDt", first.getReqdExctnDt());
				writer.writeStartElement("Dbtr");
				// The debtor name is not part of the group key, so only the first entry's name is
				// written, or the batch name if that one is blank.
				element("Nm", StringUtils.defaultIfBlank(first.getDbtr_Nm(), batch.getNm()));
				// PstlAdr is written only when the street or the city is non-blank. Each non-blank
				// one becomes an AdrLine, street first.
				if (StringUtils.isNotBlank(first.getDbtrStreet()) || StringUtils.isNotBlank(first.getDbtrCity())) {
					writer.writeStartElement("PstlAdr");
					for (String line : Arrays.asList(first.getDbtrStreet(), first.getDbtrCity())) {
						if (StringUtils.isNotBlank(line)) {
							element("AdrLine", line);
						}
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
				element("DbtrAcct/Id/IBAN", first.getDbtrAcct_Id_IBAN_UsingBatch());
				// The entry's BIC is used first, then the batch BIC. If both are blank, agent
				// writes NOTPROVIDED.
				agent("DbtrAgt", StringUtils.defaultIfBlank(first.getDbtrAgt_FinInstnId_BIC(), batch.getAgt_FinInstnId_BIC()));
				element("ChrgBr", "SLEV");
				for (CreditTransferInitiation tx : group) {
					writer.writeStartElement("CdtTrfTxInf");
					element("PmtId/EndToEndId", tx.getEndToEndId());
					writer.writeStartElement("Amt");
					// amount calls setScale(2) without a rounding mode, so an amount with more
					// than two decimals throws ArithmeticException here.
					amount("InstdAmt", tx.getInstdAmt(), tx.getCcy().name());
					writer.writeEndElement();
					// Unlike the debtor agent, a blank creditor BIC leaves out CdtrAgt entirely
					// instead of writing NOTPROVIDED.
					if (StringUtils.isNotBlank(tx.getCdtrAgt_FinInstnId_BIC())) {
						element("CdtrAgt/FinInstnId/BIC", tx.getCdtrAgt_FinInstnId_BIC());
					}
					element("Cdtr/Nm", tx.getCdtr_Nm());
					element("CdtrAcct/Id/IBAN", tx.getCdtrAcct_Id_IBAN());
					if (StringUtils.isNotBlank(tx.getRmtInf_Ustrd())) {
						element("RmtInf/Ustrd", tx.getRmtInf_Ustrd());
					}
					writer.writeEndElement();
				}
				// Closes the PmtInf element that startPaymentInformation opened.
				writer.writeEndElement();
			}
			files.add(endDocument());
		}
		return files;
	}

	/**
	 * Used for the whole run, which feeds the group header, and for each group, which feeds its
	 * PmtInf, so both count and sum the same amounts they contain.
	 */
	private static List<BigDecimal> amounts(List<CreditTransferInitiation> entries) {
		return entries.stream().map(CreditTransferInitiation::getInstdAmt).collect(Collectors.toList());
	}
}
