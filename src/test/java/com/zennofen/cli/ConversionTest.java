/*
 * Runs whole conversion jobs on files in a temporary directory and checks the XML they write. Each
 * test first fills the static Main.commandLine through commandLine. It then builds a parser for
 * the input format and calls transformSct or transformSdd, expecting true on success. The output
 * is read with DOM and checked by tag name and position. Because Main.commandLine is static, each
 * commandLine call replaces the arguments seen by every parser created after it. Wrong arguments
 * and malformed input are expected to make the transform return false.
 */
package com.zennofen.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The conversion jobs, started behind the licence check as Main.run starts them after it.
 */
class ConversionTest {

	/**
	 * Each pair is property=Column, separated by '/'. The last two pairs take the debtor's name
	 * and IBAN from each row.
	 */
	private static final String SCT_MAPPING = "reqdExctnDt=Date/cdtr_Nm=Name/cdtrAcct_Id_IBAN=IBAN/cdtrAgt_FinInstnId_BIC=BIC/instdAmt=Amount/rmtInf_Ustrd=Text/dbtr_Nm=Payer/dbtrAcct_Id_IBAN=PayerIBAN";

	@TempDir
	Path dir;

	/**
	 * The Options live in a private static field of Main, so reflection reads them. The result
	 * replaces whatever an earlier call left in Main.commandLine.
	 */
	private static void commandLine(String... args) throws Exception {
		Field options = Main.class.getDeclaredField("options");
		options.setAccessible(true);
		Main.commandLine = new DefaultParser().parse((Options) options.get(null), args);
	}

	private Path write(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content);
	}

	private static Document xml(Path file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
	}

	/**
	 * getElementsByTagName matches whole tag names in document order, so "Cdtr" does not match
	 * CdtrAgt or CdtrAcct. getTextContent joins the text of all descendants.
	 */
	private static String text(Document doc, String tag, int index) {
		return doc.getElementsByTagName(tag).item(index).getTextContent();
	}

	@Test
	void csvToCreditTransfers() throws Exception {
		// Dates are relative to today, so the requested execution dates stay in the future
		// whenever the test runs.
		String later = LocalDate.now().plusDays(10).toString();
		Path in = write("in.csv", "Date,Name,IBAN,BIC,Amount,Text,Payer,PayerIBAN\n"
				+ later + ",Alice,DE62370400440532013001,COBADEFFXXX,100.50,Invoice 1,Acme,DE89370400440532013000\n"
				+ LocalDate.now().plusDays(20) + ",Bob,FR851420041010050500013M02606,,20,Invoice 2,Acme,DE89370400440532013000\n"
				+ later + ",Carol,LU390010001234567890,BCEELULL,3.25,,Acme,DE89370400440532013000\n");
		Path out = dir.resolve("out.xml");
		commandLine("-m", "csv", "-t", "SCT", "-f", "PAIN_001_001_03", "-i", in.toString(), "-o", out.toString(), "--mapping", SCT_MAPPING, "--msgid", "MSG-1", "--btchbookg", "false");
		assertTrue(new CSVFormatParser(new Main()).transformSct(false));

		Document doc = xml(out);
		assertEquals("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03", doc.getDocumentElement().getAttribute("xmlns"));
		assertEquals("MSG-1", text(doc, "MsgId", 0));
		// The sum is 100.50 + 20 + 3.25 = 123.75, written with two decimals.
		assertEquals("3", text(doc, "NbOfTxs", 0));
		assertEquals("123.75", text(doc, "CtrlSum", 0));
		// Alice and Carol share a date and the debtor IBAN, while Bob's date is ten days later, so
		// the test expects two PmtInf blocks with Alice's first.
		assertEquals(2, doc.getElementsByTagName("PmtInf").getLength());
		assertEquals("false", text(doc, "BtchBookg", 0));
		assertEquals("100.50", text(doc, "InstdAmt", 0));
		// In document order the creditors are Alice, Carol, Bob. Carol's blank text gets no Ustrd,
		// which makes Bob's "Invoice 2" the second Ustrd.
		assertEquals("Carol", text(doc, "Cdtr", 1));
		assertEquals("Invoice 2", text(doc, "Ustrd", 1));
	}

	@Test
	void csvToDirectDebits() throws Exception {
		// The template supplies the creditor side, which is shared by every debit; the CSV carries
		// only debtor columns.
		Path template = write("t.json", "{\"cdtr_Nm\": \"Club\", \"cdtrAcct_Id_IBAN\": \"DE89370400440532013000\", \"cdtrAgt_FinInstnId_BIC\": \"COBADEFFXXX\", \"cdtrSchmeId_Id\": \"DE98ZZZ09999999999\", \"mandateType\": \"CORE\"}");
		Path in = write("in.csv", "Name;IBAN;BIC;Amount;Mandate;Signed;Seq;Date\n"
				+ "Dora;DE62370400440532013001;COBADEFFXXX;30.00;M-1;2025-01-15;FRST;2099-01-15\n"
				+ "Emil;LU390010001234567890;;12.5;M-2;2024-03-01;RCUR;" + LocalDate.now().plusDays(1) + "\n");
		Path out = dir.resolve("out.xml");
		// The format name is lower case; the namespace check below shows it read as
		// pain.008.003.02. The rows are ';'-separated, matching the separator=; entry in the
		// mapping.
		commandLine("-m", "csv", "-t", "SDD", "-f", "pain_008_003_02", "-i", in.toString(), "-o", out.toString(), "--template", template.toString(),
				"--mapping", "separator=;/dbtr_Nm=Name/dbtrAcct_Id_IBAN=IBAN/dbtrAgt_FinInstnId_BIC=BIC/instdAmt=Amount/mndtId=Mandate/dtOfSgntr=Signed/seqTp=Seq/reqdColltnDt=Date");
		assertTrue(new CSVFormatParser(new Main()).transformSdd(false));

		Document doc = xml(out);
		assertEquals("urn:iso:std:iso:20022:tech:xsd:pain.008.003.02", doc.getDocumentElement().getAttribute("xmlns"));
		assertEquals("2", text(doc, "NbOfTxs", 0));
		// The sum is 30.00 + 12.5 = 42.50.
		assertEquals("42.50", text(doc, "CtrlSum", 0));
		// Dora and Emil differ in date and sequence type, so each gets a PmtInf. Dora's comes
		// first and Emil's is index 1.
		assertEquals(2, doc.getElementsByTagName("PmtInf").getLength());
		assertEquals("Club", text(doc, "InitgPty", 0));
		assertEquals("Club", text(doc, "Cdtr", 1));
		// The text of PrvtId joins the scheme ID with the "SEPA" proprietary scheme name.
		assertEquals("DE98ZZZ09999999999SEPA", text(doc, "PrvtId", 1));
		// Emil's BIC cell is blank, so his debtor agent is expected to come from his Luxembourg
		// IBAN.
		assertEquals("BCEELULL", text(doc, "DbtrAgt", 1));
		// Emil asks for tomorrow, but a CORE recurrent debit needs two TARGET business days of
		// lead time, so a later date is expected.
		assertTrue(LocalDate.parse(text(doc, "ReqdColltnDt", 1)).isAfter(LocalDate.now().plusDays(1)));
	}

	/**
	 * These are fixed-width lines. A party line holds type, IBAN, name, street and city. A payment
	 * line holds type, IBAN, name, the amount in cents as 13 zero-padded digits, a yyyyMMdd date
	 * and a text.
	 */
	private static final String FBF_PARTY = "%-2s%-34s%-35s%-30s%-27s%n";
	private static final String FBF_PAYMENT = "%-2s%-34s%-35s%013d%-8s%-36s%n";

	/**
	 * Runs one conversion in ciri mode, requires it to succeed and returns the parsed output.
	 */
	private Document convertCiri(String content) throws Exception {
		Path out = dir.resolve("out.xml");
		commandLine("-m", "ciri", "-t", "SCT", "-f", "PAIN_001_001_03", "-i", write("in.txt", content).toString(), "-o", out.toString());
		assertTrue(new CIRIFormatParser(new Main()).transformSct(false));
		return xml(out);
	}

	@Test
	void ciriFbfToCreditTransfers() throws Exception {
		// 10050 cents is 100.50. Carol's date and text fields are left blank.
		Document doc = convertCiri(String.format(FBF_PARTY, "01", "LU270020009876543210", "Acme", "1 Rue de la Gare", "Luxembourg")
				+ String.format(FBF_PAYMENT, "02", "DE62370400440532013001", "Alice", 10050, "20990115", "Invoice 1")
				+ String.format(FBF_PAYMENT, "02", "LU390010001234567890", "Carol", 325, "", ""));
		assertEquals("2", text(doc, "NbOfTxs", 0));
		// The Dbtr text joins the name and both address lines from the party record.
		assertEquals("Acme1 Rue de la GareLuxembourg", text(doc, "Dbtr", 0));
		assertEquals("LU270020009876543210", text(doc, "DbtrAcct", 0));
		// No line of this layout carries a BIC, so both agents are expected to be derived from the
		// IBANs.
		assertEquals("BILLLULL", text(doc, "DbtrAgt", 0));
		assertEquals("COBADEFFXXX", text(doc, "CdtrAgt", 0));
		assertEquals("100.50", text(doc, "InstdAmt", 0));
		assertEquals("Invoice 1", text(doc, "Ustrd", 0));
		// Carol's blank date is expected to become today, which also puts her in a second PmtInf.
		assertEquals(LocalDate.now().toString(), text(doc, "ReqdExctnDt", 1));
	}

	@Test
	void ciriVmeToCreditTransfers() throws Exception {
		// The record types 11 and 12 carry an 11-character BIC field right after the IBAN, so here
		// both agents come from the file.
		Document doc = convertCiri(String.format("%-2s%-34s%-11s%-35s%-30s%-16s%n", "11", "LU270020009876543210", "BGLLLULL", "Acme", "", "")
				+ String.format("%-2s%-34s%-11s%-35s%013d%-8s%-25s%n", "12", "FR851420041010050500013M02606", "BNPAFRPPXXX", "Bob", 200000, "", "Rent"));
		assertEquals("BGLLLULL", text(doc, "DbtrAgt", 0));
		assertEquals("BNPAFRPPXXX", text(doc, "CdtrAgt", 0));
		assertEquals("Bob", text(doc, "Cdtr", 0));
		// 200000 cents is 2000.00.
		assertEquals("2000.00", text(doc, "InstdAmt", 0));
	}

	@Test
	void ciriLayoutErrorsReturnFalse() throws Exception {
		String party = String.format(FBF_PARTY, "01", "LU270020009876543210", "Acme", "", "");
		String payment = String.format(FBF_PAYMENT, "02", "DE62370400440532013001", "Alice", 10050, "", "");
		// The four inputs are: an unknown record type 03, one extra character that makes a line
		// too long, a letter inside the amount digits, and a payment with no party line before it.
		for (String content : new String[] { party + payment.replaceFirst("02", "03"), party + payment.replace("\n", "X\n"), party + payment.replace("0010050", "00X0050"), payment }) {
			commandLine("-m", "cirifbf", "-t", "SCT", "-f", "PAIN_001_001_03", "-i", write("in.txt", content).toString(), "-o", dir.resolve("out.xml").toString());
			assertFalse(new CIRIFBFFormatParser(new Main()).transformSct(false), content);
		}
	}

	@Test
	void csvMistakesReturnFalse() throws Exception {
		String in = write("in.csv", "Name,Amount\nAlice,1\n").toString();
		String out = dir.resolve("out.xml").toString();
		// The mistakes are: no mapping, an unknown property foo, a pair without '=', a column
		// missing from the header, and an unknown format name.
		String[][] mistakes = { { "-f", "PAIN_001_001_03", "-i", in, "-o", out },
				{ "-f", "PAIN_001_001_03", "-i", in, "-o", out, "--mapping", "foo=Amount" },
				{ "-f", "PAIN_001_001_03", "-i", in, "-o", out, "--mapping", "cdtr_Nm" },
				{ "-f", "PAIN_001_001_03", "-i", in, "-o", out, "--mapping", "cdtr_Nm=Missing" },
				{ "-f", "nonsense", "-i", in, "-o", out, "--mapping", "cdtr_Nm=Name" } };
		for (String[] mistake : mistakes) {
			commandLine(mistake);
			assertFalse(new CSVFormatParser(new Main()).transformSct(false), String.join(" ", mistake));
		}
		// None of the failed runs may leave an output file behind.
		assertFalse(new File(out).exists());
	}
}
