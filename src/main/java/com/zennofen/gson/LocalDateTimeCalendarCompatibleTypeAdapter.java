/*
 * Converts LocalDateTime to and from a JSON object with the six fields Gson uses for a Calendar,
 * so stored Calendar-shaped JSON can be read as LocalDateTime. write and read mirror each other,
 * including the one-place shift of the month. Only whole seconds are written, so a written and
 * re-read value has zero nanoseconds.
 */
package com.zennofen.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a LocalDateTime in the shape Gson gives a java.util.Calendar: year, month
 * counted from 0, dayOfMonth, hourOfDay, minute and second.
 */
public class LocalDateTimeCalendarCompatibleTypeAdapter extends TypeAdapter<LocalDateTime> {

	@Override
	public void write(JsonWriter out, LocalDateTime value) throws IOException {
		if (null == value) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("year").value(value.getYear());
		// Example: a value in March, month value 3, is written as 2.
		out.name("month").value(value.getMonthValue() - 1);
		out.name("dayOfMonth").value(value.getDayOfMonth());
		out.name("hourOfDay").value(value.getHour());
		out.name("minute").value(value.getMinute());
		out.name("second").value(value.getSecond());
		out.endObject();
	}

	@Override
	public LocalDateTime read(JsonReader in) throws IOException {
		// A JSON null gives a null value. nextNull is called so the reader moves past the token.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		Map<String, Integer> fields = new HashMap<>();
		in.beginObject();
		while (in.hasNext()) {
			// Every member must be a number, or nextInt throws. Members with other names are
			// stored but not used.
			fields.put(in.nextName(), in.nextInt());
		}
		in.endObject();
		// A month of 0 becomes January. A missing field gives a null that fails when it is
		// unboxed.
		return LocalDateTime.of(fields.get("year"), fields.get("month") + 1, fields.get("dayOfMonth"), fields.get("hourOfDay"), fields.get("minute"), fields.get("second"));
	}
}
