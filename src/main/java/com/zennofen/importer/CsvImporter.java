/*
 * Turns the rows of a CSV file, read as UTF-8 from a URL, into instances of a bean class. The
 * constructor fixes the parsing format and the conversion settings. parse first checks that every
 * mapped column is in the header, then builds one bean per record through its no-argument
 * constructor and sets each mapped property from its cell. getBeans hands back the list that parse
 * fills; a second parse call appends to the same list.
 */
package com.zennofen.importer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a CSV file whose first line is the header into one bean per row, setting each mapped
 * property from its column, converted by the property's type.
 */
public class CsvImporter<T> {

	private final URL url;
	private final CSVFormat format;
	private final char decimalSeparator;
	private final Character groupingSeparator;
	private final DateTimeFormatter dateFormatter;
	private final Map<String, String> columnToProperty;
	private final Class<T> beanClass;
	private final List<T> beans = new ArrayList<>();

	/**
	 * A null quote means '"', a null grouping separator means none.
	 */
	public CsvImporter(URL url, char separator, Character quote, char decimalSeparator, Character groupingSeparator, String dateFormat, Map<String, String> columnToProperty, Class<T> beanClass) {
		this.url = url;
		// setHeader() with no names takes the column names from the first record, and
		// setSkipHeaderRecord keeps that record out of the loop; both getHeaderMap and
		// record.get(column) in parse depend on this.
		this.format = CSVFormat.DEFAULT.builder().setDelimiter(separator).setQuote(null == quote ? '"' : quote).setHeader().setSkipHeaderRecord(true).build();
		this.decimalSeparator = decimalSeparator;
		this.groupingSeparator = groupingSeparator;
		this.dateFormatter = DateTimeFormatter.ofPattern(dateFormat);
		this.columnToProperty = columnToProperty;
		this.beanClass = beanClass;
	}

	public void parse() throws Exception {
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8); CSVParser parser = format.parse(reader)) {
			// Every column is checked before any row is read, so a mapping that names an absent
			// column fails with no beans added.
			for (String column : columnToProperty.keySet()) {
				if (!parser.getHeaderMap().containsKey(column)) {
					throw new IOException("Column not found in CSV header: " + column);
				}
			}
			for (CSVRecord record : parser) {
				T bean = beanClass.getDeclaredConstructor().newInstance();
				for (Map.Entry<String, String> e : columnToProperty.entrySet()) {
					String cell = record.get(e.getKey());
					// Blank cells are skipped, so the property keeps whatever value the bean's
					// constructor gave it.
					if (StringUtils.isNotBlank(cell)) {
						PropertyUtils.setSimpleProperty(bean, e.getValue(), convert(cell.trim(), PropertyUtils.getPropertyType(bean, e.getValue())));
					}
				}
				beans.add(bean);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object convert(String cell, Class<?> type) {
		if (BigDecimal.class == type) {
			// Grouping characters are removed before the decimal separator becomes '.', so with
			// ',' as decimal and '.' as grouping, "1.234,56" becomes "1234,56" and then "1234.56".
			String plain = null == groupingSeparator ? cell : cell.replace(groupingSeparator.toString(), "");
			return new BigDecimal(plain.replace(decimalSeparator, '.'));
		}
		if (LocalDate.class == type) {
			return LocalDate.parse(cell, dateFormatter);
		}
		if (type.isEnum()) {
			// The cell is upper-cased first, so "frst" gives FRST; a name with no matching
			// constant throws IllegalArgumentException out of parse.
			return Enum.valueOf((Class<Enum>) type, cell.toUpperCase());
		}
		return cell;
	}

	/**
	 * This is the list parse appends to, so changes made through it show in later calls.
	 */
	public List<T> getBeans() {
		return beans;
	}
}
