package com.zennofen.validation;

import com.zennofen.domain.Currency;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.MandateType;
import com.zennofen.domain.SequenceType;
import com.zennofen.service.IbanBicConverter;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Checks a direct debit before it is exported, and finds its earliest possible collection date.
 */
public class DirectDebitInitiationValidator {

	/**
	 * Fixed-date closing days only. Good Friday and Easter Monday are computed in
	 * isTargetBusinessDay.
	 */
	private static final Set<MonthDay> TARGET_HOLIDAYS = Set.of(MonthDay.of(1, 1), MonthDay.of(5, 1), MonthDay.of(12, 25), MonthDay.of(12, 26));

	private final IbanValidator ibanValidator;
	private final BicValidator bicValidator;
	private final IbanBicConverter ibanBicConverter;
	private final Collection<MandateType> allowedMandateTypes;
	private final boolean bicRequired;

	/**
	 * The date, the batch, the currencies, the sequence types and the SEPA character set
	 * restriction are not applied by validateSimple. With bicRequired, a missing debtor BIC is
	 * taken from the IbanBicConverter.
	 */
	public DirectDebitInitiationValidator(LocalDate today, DirectDebitBatch batch, Set<Currency> allowedCurrencies, IbanValidator ibanValidator, BicValidator bicValidator, Set<SequenceType> allowedSequenceTypes, IbanBicConverter ibanBicConverter, Collection<MandateType> allowedMandateTypes, boolean bicRequired, boolean sepaCharactersOnly) {
		this.ibanValidator = ibanValidator;
		this.bicValidator = bicValidator;
		this.ibanBicConverter = ibanBicConverter;
		this.allowedMandateTypes = allowedMandateTypes;
		this.bicRequired = bicRequired;
	}

	/**
	 * OK, or an error naming the first fault of the debit.
	 */
	public IStatus validateSimple(DirectDebitInitiation tx) {
		return CreditTransferInitiationValidator.toStatus(findError(tx));
	}

	private String findError(DirectDebitInitiation tx) {
		if (StringUtils.isBlank(tx.getDbtr_Nm())) {
			return "Debtor name is missing";
		}
		if (!ibanValidator.isValid(tx.getDbtrAcct_Id_IBAN())) {
			return "Debtor IBAN is invalid: " + tx.getDbtrAcct_Id_IBAN();
		}
		// The same IbanValidator checks both sides.
		if (!ibanValidator.isValid(tx.getCdtrAcct_Id_IBAN_UsingBatch())) {
			return "Creditor IBAN is invalid: " + tx.getCdtrAcct_Id_IBAN_UsingBatch();
		}
		// Validation changes the entry: a BIC looked up from the IBAN is stored and later
		// exported. A null lookup leaves it missing, and the next check then fails.
		if (bicRequired && StringUtils.isBlank(tx.getDbtrAgt_FinInstnId_BIC())) {
			tx.setDbtrAgt_FinInstnId_BIC(ibanBicConverter.getBic(tx.getDbtrAcct_Id_IBAN()));
		}
		// The debtor BIC is required according to bicRequired; the creditor BIC never is.
		String error = ObjectUtils.firstNonNull(CreditTransferInitiationValidator.checkBic(bicValidator, tx.getDbtrAgt_FinInstnId_BIC(), bicRequired, "Debtor"),
				CreditTransferInitiationValidator.checkBic(bicValidator, tx.getCdtrAgt_FinInstnId_BIC(), false, "Creditor"),
				CreditTransferInitiationValidator.checkAmount(tx.getInstdAmt()));
		if (null != error) {
			return error;
		}
		if (StringUtils.isBlank(tx.getMndtId())) {
			return "Mandate ID is missing";
		}
		// Compares with the system date, not the date given to the constructor.
		if (null == tx.getDtOfSgntr() || tx.getDtOfSgntr().isAfter(LocalDate.now())) {
			return "Date of signature is missing or in the future: " + tx.getDtOfSgntr();
		}
		if (null == tx.getSeqTp()) {
			return "Sequence type is missing";
		}
		// A null mandate type passes only if the collection contains null.
		if (!allowedMandateTypes.contains(tx.getMandateType())) {
			return "Mandate type is not allowed: " + tx.getMandateType();
		}
		return null;
	}

	/**
	 * The earliest collection date: today (null: the current date) plus the lead time in TARGET
	 * business days, 1 for B2B, 2 for CORE recurrent and final, 5 for CORE first and one-off debits.
	 */
	public LocalDate getNextPossibleDate(DirectDebitInitiation tx, LocalDate today) {
		// This default of 5 also applies to a null sequence type.
		int leadDays = 5;
		// B2B is checked first, so for B2B the sequence type has no effect.
		if (MandateType.B2B == tx.getMandateType()) {
			leadDays = 1;
		} else if (SequenceType.RCUR == tx.getSeqTp() || SequenceType.FNAL == tx.getSeqTp()) {
			leadDays = 2;
		}
		LocalDate date = null == today ? LocalDate.now() : today;
		// Only days after today count. If today is a Friday, a CORE RCUR debit gets Monday as day
		// 1 and Tuesday as day 2, unless one of them is a holiday.
		while (leadDays > 0) {
			date = date.plusDays(1);
			if (isTargetBusinessDay(date)) {
				leadDays--;
			}
		}
		return date;
	}

	private static boolean isTargetBusinessDay(LocalDate date) {
		LocalDate easter = easterSunday(date.getYear());
		// Easter minus 2 days is Good Friday, and Easter plus 1 day is Easter Monday.
		return date.getDayOfWeek() != DayOfWeek.SATURDAY && date.getDayOfWeek() != DayOfWeek.SUNDAY && !TARGET_HOLIDAYS.contains(MonthDay.from(date))
				&& !date.equals(easter.minusDays(2)) && !date.equals(easter.plusDays(1));
	}

	// Gregorian Easter Sunday (anonymous Gregorian algorithm).
	private static LocalDate easterSunday(int year) {
		int a = year % 19, b = year / 100, c = year % 100;
		int d = (19 * a + b - b / 4 - (8 * b + 13) / 25 + 15) % 30;
		int e = (32 + 2 * (b % 4) + 2 * (c / 4) - d - c % 4) % 7;
		int f = d + e - 7 * ((a + 11 * d + 22 * e) / 451) + 114;
		// f runs from 114 to 148, so f / 31 is 3 or 4 and f % 31 + 1 is the day, from March 22 to
		// April 25.
		return LocalDate.of(year, f / 31, f % 31 + 1);
	}
}
