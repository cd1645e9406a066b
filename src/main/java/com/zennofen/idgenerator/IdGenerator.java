package com.zennofen.idgenerator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Generates message IDs from a prefix, the current time and a counter.
 */
public class IdGenerator {

	private static final int MAX_LENGTH = 35;

	private final int counter;
	private final String prefix;

	public IdGenerator(int counter, String prefix) {
		this.counter = counter;
		this.prefix = prefix;
	}

	/**
	 * At most 35 characters, only letters, digits and '-'.
	 */
	public String getBatchId() {
		String id = prefix + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + "-" + counter;
		// Removes every other character, such as spaces or underscores in the prefix.
		id = id.replaceAll("[^A-Za-z0-9-]", "");
		// Keeps the last 35 characters, so an overlong prefix loses its start while the timestamp
		// and counter stay whole.
		return id.substring(Math.max(0, id.length() - MAX_LENGTH));
	}
}
