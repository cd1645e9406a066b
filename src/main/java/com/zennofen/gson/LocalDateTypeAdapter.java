/*
 * Converts LocalDate to and from JSON as an ISO string, for example 2000-01-31, with JSON null for
 * a null value.
 */
package com.zennofen.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Reads and writes a LocalDate as an ISO date string (yyyy-MM-dd).
 */
public class LocalDateTypeAdapter extends TypeAdapter<LocalDate> {

	@Override
	public void write(JsonWriter out, LocalDate value) throws IOException {
		// A null string makes JsonWriter write a JSON null.
		out.value(null == value ? null : value.toString());
	}

	@Override
	public LocalDate read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// Any other format makes LocalDate.parse throw a DateTimeParseException.
		return LocalDate.parse(in.nextString());
	}
}
