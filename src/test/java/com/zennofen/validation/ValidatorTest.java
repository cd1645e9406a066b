/*
 * Exercises the IBAN and BIC format checks and the simple checks of credit transfers and direct
 * debits. It also covers how the debit validator works out the earliest collection date. Each
 * validator is built directly, with collaborators that these checks don't touch passed as null.
 * The expected messages also fix the order in which checks run, because a record that breaks two
 * rules reports only the one checked first.
 */
package com.zennofen.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.CategoryPurposeCode;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.MandateType;
import com.zennofen.domain.SequenceType;
import com.zennofen.service.IbanBicConverterImpl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules the conversions rest on.
 */
class ValidatorTest {

	@Test
	void ibanAndBicForms() {
		IbanValidator iban = new IbanValidator();
		assertTrue(iban.isValid("DE89370400440532013000"));
		// Changing only the check digits must fail, so the checksum is tested and not just the
		// layout.
		assertFalse(iban.isValid("DE88370400440532013000"));
		// Spaces are rejected, so IBANs must be in compact form.
		assertFalse(iban.isValid("DE89 3704 0044 0532 0130 00"));
		BicValidator bic = new BicValidator();
		assertTrue(bic.isValid("BCEELULL") && bic.isValid("COBADEFFXXX"));
		// Rejected in turn: ten characters (only eight or eleven pass), a digit among the first
		// four characters, and lowercase.
		assertFalse(bic.isValid("COBADEFFXX") || bic.isValid("C0BADEFF") || bic.isValid("cobadeff"));
	}

	private static CreditTransferInitiation transfer(String amount, Currency ccy, CategoryPurposeCode purpose) {
		CreditTransferInitiation tx = new CreditTransferInitiation();
		tx.setCdtr_Nm("Alice");
		tx.setCdtrAcct_Id_IBAN("DE62370400440532013001");
		tx.setDbtrAcct_Id_IBAN("DE89370400440532013000");
		// A null amount is passed through as null so that a test can build a transfer with no
		// amount.
		tx.setInstdAmt(null == amount ? null : new BigDecimal(amount));
		tx.setCcy(ccy);
		tx.setCtgyPurp(purpose);
		return tx;
	}

	@Test
	void creditTransferRules() {
		// As the CIRI import calls it: EUR only, no category purpose allowed.
		CreditTransferInitiationValidator v = new CreditTransferInitiationValidator(null, null, new IbanValidator(), new BicValidator(), new IbanValidator(), Set.of(Currency.EUR), Set.of(), false, false);
		assertTrue(v.validateSimple(transfer("1.50", Currency.EUR, null)).isOK());
		assertEquals("Amount has more than two decimals: 1.505", v.validateSimple(transfer("1.505", Currency.EUR, null)).getMessage());
		// Zero is rejected, so the amount must be strictly positive.
		assertFalse(v.validateSimple(transfer("0", Currency.EUR, null)).isOK());
		assertEquals("Currency is not allowed: USD", v.validateSimple(transfer("1", Currency.USD, null)).getMessage());
		assertEquals("Category purpose is not allowed: SALA", v.validateSimple(transfer("1", Currency.EUR, CategoryPurposeCode.SALA)).getMessage());
		CreditTransferInitiation tx = transfer("1", Currency.EUR, null);
		tx.setCdtrAgt_FinInstnId_BIC("NOBIC");
		assertEquals("Creditor BIC is invalid: NOBIC", v.validateSimple(tx).getMessage());
		tx.setDbtrAcct_Id_IBAN(null);
		// The creditor BIC is still invalid here, so the debtor IBAN check must run before the BIC
		// check; a null IBAN is reported as the text null.
		assertEquals("Debtor IBAN is invalid: null", v.validateSimple(tx).getMessage());
	}

	private static DirectDebitInitiation debit(String iban, MandateType mandateType, SequenceType seqTp) {
		DirectDebitInitiation tx = new DirectDebitInitiation();
		tx.setDbtr_Nm("Dora");
		tx.setDbtrAcct_Id_IBAN(iban);
		tx.setCdtrAcct_Id_IBAN("DE89370400440532013000");
		tx.setInstdAmt(BigDecimal.TEN);
		tx.setMndtId("M-1");
		tx.setDtOfSgntr(LocalDate.of(2024, 3, 1));
		tx.setSeqTp(seqTp);
		tx.setMandateType(mandateType);
		return tx;
	}

	@Test
	void directDebitRules() {
		DirectDebitInitiationValidator v = new DirectDebitInitiationValidator(null, null, null, new IbanValidator(), new BicValidator(), null, new IbanBicConverterImpl(), List.of(MandateType.CORE), true, false);
		DirectDebitInitiation listed = debit("LU390010001234567890", MandateType.CORE, SequenceType.FRST);
		assertTrue(v.validateSimple(listed).isOK());
		// Validation fills in the debtor BIC derived from the IBAN when it can, so this call
		// changes the record.
		assertEquals("BCEELULL", listed.getDbtrAgt_FinInstnId_BIC());
		// No BIC can be derived for this IBAN, so the missing BIC is reported instead.
		assertEquals("Debtor BIC is missing", v.validateSimple(debit("FR851420041010050500013M02606", MandateType.CORE, SequenceType.FRST)).getMessage());
		assertEquals("Mandate type is not allowed: B2B", v.validateSimple(debit("LU390010001234567890", MandateType.B2B, SequenceType.FRST)).getMessage());
		assertEquals("Sequence type is missing", v.validateSimple(debit("LU390010001234567890", MandateType.CORE, null)).getMessage());
		DirectDebitInitiation tx = debit("LU390010001234567890", MandateType.CORE, SequenceType.RCUR);
		tx.setDtOfSgntr(LocalDate.now().plusDays(1));
		// A signature date in the future is rejected.
		assertFalse(v.validateSimple(tx).isOK());
		tx.setMndtId(" ");
		// A blank mandate ID counts as missing, and it is checked before the future signature date
		// that is still set.
		assertEquals("Mandate ID is missing", v.validateSimple(tx).getMessage());
	}

	@Test
	void nextPossibleCollectionDate() {
		DirectDebitInitiationValidator v = new DirectDebitInitiationValidator(null, null, null, new IbanValidator(), new BicValidator(), null, new IbanBicConverterImpl(), List.of(MandateType.CORE), true, false);
		LocalDate monday = LocalDate.of(2026, 3, 2);
		// CORE FRST from a Monday needs five business days: Tuesday to Friday, then the next
		// Monday.
		assertEquals(LocalDate.of(2026, 3, 9), v.getNextPossibleDate(debit(null, MandateType.CORE, SequenceType.FRST), monday));
		// With no mandate type or sequence type, the result is the same as CORE FRST.
		assertEquals(LocalDate.of(2026, 3, 9), v.getNextPossibleDate(debit(null, null, null), monday));
		// CORE FNAL needs two business days, Tuesday and Wednesday.
		assertEquals(LocalDate.of(2026, 3, 4), v.getNextPossibleDate(debit(null, MandateType.CORE, SequenceType.FNAL), monday));
		// B2B needs one business day whatever the sequence type.
		assertEquals(LocalDate.of(2026, 3, 3), v.getNextPossibleDate(debit(null, MandateType.B2B, SequenceType.FRST), monday));
		// Friday 2026-04-03 is Good Friday and Monday 2026-04-06 Easter Monday.
		assertEquals(LocalDate.of(2026, 4, 8), v.getNextPossibleDate(debit(null, MandateType.CORE, SequenceType.RCUR), LocalDate.of(2026, 4, 2)));
		// 25 and 26 December and the weekend after them.
		assertEquals(LocalDate.of(2026, 12, 28), v.getNextPossibleDate(debit(null, MandateType.B2B, null), LocalDate.of(2026, 12, 24)));
	}
}
