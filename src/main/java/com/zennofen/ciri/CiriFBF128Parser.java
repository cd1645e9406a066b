package com.zennofen.ciri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a CIRI FBF file: records of 128 characters, one per line, the first the ordering party
 * (code 01), every other a payment (code 02). Columns are counted from 1; text is trimmed,
 * amounts are euro cents and dates YYYYMMDD or blank.
 */
public class CiriFBF128Parser {

	/**
	 * Longer lines are rejected, and shorter ones are padded with spaces to this length, so a file
	 * may drop trailing blanks.
	 */
	private static final int RECORD_LENGTH = 128;

	private final File file;

	public CiriFBF128Parser(File file) {
		this.file = file;
	}

	protected String getOrderingPartyCode() {
		return "01";
	}

	protected String getPaymentCode() {
		return "02";
	}

	/**
	 * Field names with their first and last column, of the ordering party or of a payment.
	 */
	protected Object[] getFields(boolean orderingParty) {
		// Columns are 1-based and inclusive. For example, amount 72 to 84 is 13 characters, taken
		// as substring(71, 84). No field may end past 128.
		return orderingParty ? new Object[] { "iban", 3, 36, "name", 37, 71, "street", 72, 101, "city", 102, 128 }
				: new Object[] { "iban", 3, 36, "name", 37, 71, "amount", 72, 84, "date", 85, 92, "text", 93, 128 };
	}

	/**
	 * The records' fields by name, the ordering party first; an error names the line.
	 */
	public List<Map<String, String>> parse() throws IOException, ParseException {
		List<Map<String, String>> records = new ArrayList<>();
		// Every line is a record. A blank line becomes all spaces after padding and fails the
		// record code check.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int n = 1; n <= lines.size(); n++) {
			String line = lines.get(n - 1);
			if (line.length() > RECORD_LENGTH) {
				throw new ParseException("Line " + n + " is longer than " + RECORD_LENGTH + " characters", n);
			}
			// Padding guarantees that the fixed-column substrings below never run past the end of
			// a short line.
			line = StringUtils.rightPad(line, RECORD_LENGTH);
			String code = n == 1 ? getOrderingPartyCode() : getPaymentCode();
			if (!line.startsWith(code)) {
				throw new ParseException("Line " + n + ": record code " + line.substring(0, 2) + " found, " + code + " expected", n);
			}
			Map<String, String> record = new LinkedHashMap<>();
			Object[] fields = getFields(n == 1);
			for (int i = 0; i < fields.length; i += 3) {
				record.put((String) fields[i], line.substring((Integer) fields[i + 1] - 1, (Integer) fields[i + 2]).trim());
			}
			// Runs after trimming, so the checks see field values without their surrounding
			// blanks.
			check(record, n);
			records.add(record);
		}
		// Reached only for an empty file, since any line either yields a record or throws.
		if (records.isEmpty()) {
			throw new ParseException("Ordering party record is missing", 0);
		}
		return records;
	}

	private static void check(Map<String, String> record, int n) throws ParseException {
		String amount = record.get("amount");
		// Only payments have an amount, so a null amount skips this check. The amount must be
		// digits only: a sign, a comma, a point or a blank field all fail.
		if (null != amount && !amount.matches("[0-9]+")) {
			throw new ParseException("Line " + n + ": invalid amount " + amount, n);
		}
		try {
			toDate(record.get("date"));
		} catch (DateTimeParseException e) {
			// Fails for a wrong length, non-digits or an impossible day. A blank date passes and
			// means no date.
			throw new ParseException("Line " + n + ": invalid date " + record.get("date"), n);
		}
	}

	/**
	 * A YYYYMMDD date, null when blank.
	 */
	static LocalDate toDate(String date) {
		return StringUtils.isBlank(date) ? null : LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
	}
}
