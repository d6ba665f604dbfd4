/*
 * Stand-in for the CSV library jp.co.areaweb.tools.csv, which no package registry serves:
 * a comma-separated file read into records and written back.
 */
package jp.co.areaweb.tools.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CsvFile extends ArrayList<CsvRecord> {
	String path;
	String charsetName = "UTF-8";

	public CsvFile(String path) {
		this.path = path;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	/** Reads the file's lines into records; blank lines are skipped. */
	public void load() throws IOException {
		clear();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(this.path)), this.charsetName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.isBlank()) add(CsvRecord.parse(line));
			}
		}
	}

	/** Writes every record back to the file, a line each. */
	public void save() throws IOException {
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(this.path)), this.charsetName))) {
			for (CsvRecord record : this) {
				writer.print(record.toLine() + "\n");
			}
			if (writer.checkError()) throw new IOException(this.path + " に書き込めません。");
		}
	}
}
