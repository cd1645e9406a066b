package com.zennofen.validation;

import com.zennofen.domain.CategoryPurposeCode;
import com.zennofen.domain.CreditTransferBatch;
import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.Currency;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Checks a credit transfer before it is exported.
 */
public class CreditTransferInitiationValidator {

	/**
	 * Every error status carries this ID.
	 */
	private static final String PLUGIN_ID = "com.zennofen";

	private final IbanValidator debtorIbanValidator;
	private final BicValidator bicValidator;
	private final IbanValidator creditorIbanValidator;
	private final Set<Currency> allowedCurrencies;
	private final Set<CategoryPurposeCode> allowedCategoryPurposes;
	private final boolean bicRequired;

	/**
	 * The date, the batch and the SEPA character set restriction are not applied by validateSimple;
	 * an empty set of category purposes allows none.
	 */
	public CreditTransferInitiationValidator(LocalDate today, CreditTransferBatch batch, IbanValidator debtorIbanValidator, BicValidator bicValidator, IbanValidator creditorIbanValidator, Set<Currency> allowedCurrencies, Set<CategoryPurposeCode> allowedCategoryPurposes, boolean bicRequired, boolean sepaCharactersOnly) {
		this.debtorIbanValidator = debtorIbanValidator;
		this.bicValidator = bicValidator;
		this.creditorIbanValidator = creditorIbanValidator;
		this.allowedCurrencies = allowedCurrencies;
		this.allowedCategoryPurposes = allowedCategoryPurposes;
		this.bicRequired = bicRequired;
	}

	/**
	 * OK, or an error naming the first fault of the transfer.
	 */
	public IStatus validateSimple(CreditTransferInitiation tx) {
		return toStatus(findError(tx));
	}

	private String findError(CreditTransferInitiation tx) {
		// The checks run in a fixed order and the first failure is reported, so the order decides
		// which message the user sees.
		if (StringUtils.isBlank(tx.getCdtr_Nm())) {
			return "Creditor name is missing";
		}
		if (!creditorIbanValidator.isValid(tx.getCdtrAcct_Id_IBAN())) {
			return "Creditor IBAN is invalid: " + tx.getCdtrAcct_Id_IBAN();
		}
		// The IBAN checked here is the one the exporter writes as DbtrAcct.
		if (!debtorIbanValidator.isValid(tx.getDbtrAcct_Id_IBAN_UsingBatch())) {
			return "Debtor IBAN is invalid: " + tx.getDbtrAcct_Id_IBAN_UsingBatch();
		}
		// All three checks run, because they are arguments. The reported error is the first of
		// creditor BIC, debtor BIC and amount.
		String error = ObjectUtils.firstNonNull(checkBic(bicValidator, tx.getCdtrAgt_FinInstnId_BIC(), bicRequired, "Creditor"),
				checkBic(bicValidator, tx.getDbtrAgt_FinInstnId_BIC(), false, "Debtor"), checkAmount(tx.getInstdAmt()));
		if (null != error) {
			return error;
		}
		if (!allowedCurrencies.contains(tx.getCcy())) {
			return "Currency is not allowed: " + tx.getCcy();
		}
		// A transfer without a category purpose always passes; an empty allowed set rejects every
		// purpose that is given.
		if (null != tx.getCtgyPurp() && !allowedCategoryPurposes.contains(tx.getCtgyPurp())) {
			return "Category purpose is not allowed: " + tx.getCtgyPurp();
		}
		return null;
	}

	static IStatus toStatus(String error) {
		return null == error ? Status.OK_STATUS : new Status(IStatus.ERROR, PLUGIN_ID, error);
	}

	/**
	 * An error if the BIC is given but malformed, or missing although required; else null.
	 */
	static String checkBic(BicValidator bicValidator, String bic, boolean required, String party) {
		if (StringUtils.isBlank(bic)) {
			// A blank value such as " " counts as missing.
			return required ? party + " BIC is missing" : null;
		}
		return bicValidator.isValid(bic) ? null : party + " BIC is invalid: " + bic;
	}

	/**
	 * An error if the amount is missing, not above zero or has more than two decimals; else null.
	 */
	static String checkAmount(BigDecimal amount) {
		// Zero and negative amounts fail, and a missing amount reports "null".
		if (null == amount || amount.signum() <= 0) {
			return "Amount must be above zero: " + amount;
		}
		// Trailing zeros are ignored, so 1.500 passes as 1.5 while 1.005 fails.
		return amount.stripTrailingZeros().scale() > 2 ? "Amount has more than two decimals: " + amount : null;
	}
}
