package com.zennofen.sepa;

import com.zennofen.domain.ExportedSepaXmlFile;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the parts that SEPA credit transfer and direct debit documents share: the document and
 * its group header, payment information headers, amounts and agents.
 */
public abstract class SepaXmlExporter {

	private final String namespace;
	private ByteArrayOutputStream out;
	/**
	 * Both fields hold one document at a time and startDocument replaces them, so documents cannot
	 * be written interleaved or concurrently.
	 */
	protected XMLStreamWriter writer;

	/**
	 * The format's name gives the schema, e.g. PAIN_001_001_03 is pain.001.001.03.
	 */
	protected SepaXmlExporter(Enum<?> format) {
		// PAIN_008_003_02, for example, gives urn:iso:std:iso:20022:tech:xsd:pain.008.003.02.
		this.namespace = "urn:iso:std:iso:20022:tech:xsd:" + format.name().toLowerCase().replace('_', '.');
	}

	/**
	 * Runs of at most maxPerFile entries, in order.
	 */
	protected static <T> List<List<T>> split(List<T> entries, int maxPerFile) {
		List<List<T>> parts = new ArrayList<>();
		for (int start = 0, end; start < entries.size(); start = end) {
			// With 5 entries and a maximum of 2, the runs are [0,2), [2,4) and [4,5). maxPerFile
			// must be above zero for start to advance.
			end = start + Math.min(maxPerFile, entries.size() - start);
			// The runs are subList views of entries, so entries must not change in size while the
			// runs are in use.
			parts.add(entries.subList(start, end));
		}
		return parts;
	}

	/**
	 * Entries with the same key, in the order in which each key first appears.
	 */
	protected static <T> Collection<List<T>> group(List<T> entries, Function<T, List<Object>> key) {
		// The keys are lists, so they compare element by element, and null elements are allowed.
		// LinkedHashMap keeps the groups in order of first appearance.
		return entries.stream().collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList())).values();
	}

	/**
	 * Starts a document and writes its group header; a null creation time means now.
	 */
	protected void startDocument(String root, String msgId, LocalDateTime creationTime, List<BigDecimal> amounts, String initgPtyNm) throws XMLStreamException {
		// Each document gets a fresh buffer.
		out = new ByteArrayOutputStream();
		writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
		writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
		writer.writeStartElement("Document");
		// This is the default namespace, so every element below belongs to the schema without a
		// prefix.
		writer.writeDefaultNamespace(namespace);
		writer.writeStartElement(root);
		writer.writeStartElement("GrpHdr");
		element("MsgId", msgId);
		// Fractions of a second are dropped; otherwise ISO_LOCAL_DATE_TIME would print a non-zero
		// nano part.
		element("CreDtTm", (null == creationTime ? LocalDateTime.now() : creationTime).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		// NbOfTxs and CtrlSum come from the same list, so they always agree with each other.
		element("NbOfTxs", amounts.size());
		element("CtrlSum", sum(amounts));
		element("InitgPty/Nm", initgPtyNm);
		// Closes only GrpHdr. The root and Document stay open until endDocument.
		writer.writeEndElement();
	}

	protected ExportedSepaXmlFile endDocument() throws XMLStreamException {
		// Closes every element still open, including the root and Document.
		writer.writeEndDocument();
		writer.close();
		// The bytes are UTF-8, as declared in startDocument.
		return new ExportedSepaXmlFile(out.toByteArray());
	}

	/**
	 * Starts a PmtInf element and writes its ID, method, batch booking, count and sum.
	 */
	protected void startPaymentInformation(String pmtInfId, String pmtMtd, boolean btchBookg, List<BigDecimal> amounts) throws XMLStreamException {
		writer.writeStartElement("PmtInf");
		element("PmtInfId", pmtInfId);
		element("PmtMtd", pmtMtd);
		element("BtchBookg", btchBookg);
		element("NbOfTxs", amounts.size());
		// PmtInf is left open; the caller writes its transactions and then closes it.
		element("CtrlSum", sum(amounts));
	}

	/**
	 * Starts the nested elements of a path such as "DbtrAcct/Id/IBAN" and returns their number.
	 */
	protected int start(String path) throws XMLStreamException {
		// Splits on '/' only, so "A/B" opens A and then B inside it.
		String[] names = path.split("/");
		for (String name : names) {
			writer.writeStartElement(name);
		}
		// Pass this count to end to close exactly these elements.
		return names.length;
	}

	protected void end(int depth) throws XMLStreamException {
		for (int i = 0; i < depth; i++) {
			writer.writeEndElement();
		}
	}

	/**
	 * Writes the text inside the nested elements of a path.
	 */
	protected void element(String path, Object text) throws XMLStreamException {
		int depth = start(path);
		// String.valueOf writes a null as the text "null" and writes a LocalDate in the form
		// yyyy-MM-dd.
		writer.writeCharacters(String.valueOf(text));
		end(depth);
	}

	/**
	 * An amount with two decimals and its currency.
	 */
	protected void amount(String name, BigDecimal amount, String currency) throws XMLStreamException {
		writer.writeStartElement(name);
		writer.writeAttribute("Ccy", currency);
		// setScale(2) without rounding turns 12.5 into 12.50 and throws ArithmeticException for
		// more than two decimals, such as 1.005.
		writer.writeCharacters(amount.setScale(2).toPlainString());
		writer.writeEndElement();
	}

	/**
	 * A financial institution by its BIC, or NOTPROVIDED when the BIC is blank.
	 */
	protected void agent(String name, String bic) throws XMLStreamException {
		if (StringUtils.isBlank(bic)) {
			// Othr/Id with NOTPROVIDED takes the place of the BIC element.
			element(name + "/FinInstnId/Othr/Id", "NOTPROVIDED");
		} else {
			element(name + "/FinInstnId/BIC", bic);
		}
	}

	private static String sum(List<BigDecimal> amounts) {
		// An empty list gives 0.00. More than two decimals throws, just as in amount.
		return amounts.stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2).toPlainString();
	}
}
