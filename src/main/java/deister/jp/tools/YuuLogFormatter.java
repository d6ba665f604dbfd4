package deister.jp.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Console log format: one line per record, "yyyy/MM/dd HH:mm:ss LEVEL message".
 */
public class YuuLogFormatter extends Formatter {
	static final String DATETIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	public String format(LogRecord record) {
		return new SimpleDateFormat(DATETIME_PATTERN).format(new Date(record.getMillis()))
				+ " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
	}
}
