/*
 * Stand-in for the CSV library jp.co.areaweb.tools.csv, which no package registry serves:
 * one line of a CSV file, its fields in order. get(int) past the last field throws
 * IndexOutOfBoundsException.
 */
package jp.co.areaweb.tools.csv;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class CsvRecord extends ArrayList<String> {

	/** Splits a line at its commas; a quoted field may hold commas and doubled quotes. */
	static CsvRecord parse(String line) {
		CsvRecord record = new CsvRecord();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				record.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		record.add(field.toString());
		return record;
	}

	/** The fields joined by commas; one holding a comma or a double quote is quoted. */
	String toLine() {
		return stream().map(field -> field.contains(",") || field.contains("\"")
				? "\"" + field.replace("\"", "\"\"") + "\"" : field).collect(Collectors.joining(","));
	}
}
