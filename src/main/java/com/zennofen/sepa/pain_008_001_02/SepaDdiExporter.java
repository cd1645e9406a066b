/*
 * Writes a direct debit batch as one or more pain.008 documents with the helpers of
 * SepaXmlExporter. The entries are cut into runs of at most the file limit, and each run becomes
 * one document with a group header over all of its entries. Inside a document, debits are grouped
 * into PmtInf blocks by collection date, sequence type, mandate type, creditor IBAN and creditor
 * ID. Each block's creditor details come from the group's first entry, with batch fallbacks,
 * followed by one DrctDbtTxInf per debit. Documents are written one after another on the shared
 * writer that startDocument creates and endDocument closes.
 */
package com.zennofen.sepa.pain_008_001_02;

import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.SddFormat;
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
 * Writes a direct debit batch as SEPA pain.008 documents (CstmrDrctDbtInitn).
 */
public class SepaDdiExporter extends SepaXmlExporter {

	private SepaDdiExporter(SddFormat format) {
		super(format);
	}

	public static SepaDdiExporter create(SddFormat format) {
		return new SepaDdiExporter(format);
	}

	/**
	 * One document per run of at most maxTransactionsPerFile entries, none for an empty batch, with
	 * one PmtInf per collection date, sequence type, mandate type, creditor account and creditor
	 * ID. A null creation time means now.
	 */
	public List<ExportedSepaXmlFile> exportDirectDebitBatchToFile(DirectDebitBatch batch, int maxTransactionsPerFile, LocalDateTime creationTime) throws XMLStreamException {
		List<ExportedSepaXmlFile> files = new ArrayList<>();
		for (List<DirectDebitInitiation> part : split(batch.getEntries(), maxTransactionsPerFile)) {
			startDocument("CstmrDrctDbtInitn", batch.getMsgId(), creationTime, amounts(part), batch.getInitgPtyNm());
			int count = 0;
			for (List<DirectDebitInitiation> group : group(part, tx -> Arrays.asList(tx.getReqdColltnDt(), tx.getSeqTp(), tx.getMandateType(), tx.getCdtrAcct_Id_IBAN_UsingBatch(), tx.getCdtrSchmeId_Id_UsingBatch()))) {
				DirectDebitInitiation first = group.get(0);
				// There is no separate prefix here: PmtInfIds are always the message ID plus a
				// counter that restarts in each document, for example "MSG-1-1".
				startPaymentInformation(batch.getMsgId() + "-" + ++count, "DD", batch.isBtchBookg(), amounts(group));
				writer.writeStartElement("PmtTpInf");
				element("SvcLvl/Cd", "SEPA");
				// The mandate type is written as the local instrument code. It is part of the
				// group key, so it is the same for every debit in the block.
				element("LclInstrm/Cd", first.getMandateType());
				element("SeqTp", first.getSeqTp());
				writer.writeEndElement();
				element("ReqdColltnDt", first.getReqdColltnDt());
				// The creditor name is not part of the group key, so the first entry's name is
				// used, or the batch name when it is blank.
				element("Cdtr/Nm", StringUtils.defaultIfBlank(first.getCdtr_Nm(), batch.getNm()));
				element("CdtrAcct/Id/IBAN", first.getCdtrAcct_Id_IBAN_UsingBatch());
				agent("CdtrAgt", StringUtils.defaultIfBlank(first.getCdtrAgt_FinInstnId_BIC(), batch.getAgt_FinInstnId_BIC()));
				element("ChrgBr", "SLEV");
				// start returns 4 here. Id and SchmeNm/Prtry are written inside Othr, and end(4)
				// then closes Othr, PrvtId, Id and CdtrSchmeId in that order.
				int depth = start("CdtrSchmeId/Id/PrvtId/Othr");
				element("Id", first.getCdtrSchmeId_Id_UsingBatch());
				element("SchmeNm/Prtry", "SEPA");
				end(depth);
				for (DirectDebitInitiation tx : group) {
					writer.writeStartElement("DrctDbtTxInf");
					element("PmtId/EndToEndId", tx.getEndToEndId());
					// The currency is always EUR, whatever currency the entry holds.
					amount("InstdAmt", tx.getInstdAmt(), "EUR");
					// depth is reused here and is 2, for DrctDbtTx and MndtRltdInf.
					depth = start("DrctDbtTx/MndtRltdInf");
					element("MndtId", tx.getMndtId());
					element("DtOfSgntr", tx.getDtOfSgntr());
					end(depth);
					// The debtor agent has no batch fallback, so a blank BIC becomes NOTPROVIDED.
					agent("DbtrAgt", tx.getDbtrAgt_FinInstnId_BIC());
					element("Dbtr/Nm", tx.getDbtr_Nm());
					element("DbtrAcct/Id/IBAN", tx.getDbtrAcct_Id_IBAN());
					if (StringUtils.isNotBlank(tx.getRmtInf_Ustrd())) {
						element("RmtInf/Ustrd", tx.getRmtInf_Ustrd());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			files.add(endDocument());
		}
		return files;
	}

	/**
	 * Called for the whole run and for each group, so NbOfTxs and CtrlSum in the header and in
	 * each PmtInf cover exactly the debits inside them.
	 */
	private static List<BigDecimal> amounts(List<DirectDebitInitiation> entries) {
		return entries.stream().map(DirectDebitInitiation::getInstdAmt).collect(Collectors.toList());
	}
}
