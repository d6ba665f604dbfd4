/*
 * Holds one card reading: a time stamp, the card ID string, and an address and name that are
 * looked up in the shared tag list when not given. It renders itself as a table row through
 * getRecordStrs or as a DOM point element through getXmlElement, with times formatted as
 * yyyy/MM/dd-HH:mm:ss.
 */
package lanmefen.yuu.register;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import jp.co.areaweb.tools.csv.CsvRecord;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CollectData {
	public Calendar date = Calendar.getInstance();
	public String address = null;
	public String name = null;
	public String data = "";

	/**
	 * The last full date seen. Readings whose year is below 2000 borrow its year, month and day.
	 */
	public static Calendar baseDate = null;
	public static String[] columnNames = {"日時", "カードID", "送信先アドレス", "なまえ"};

	static final String DATETIME_PATTERN = "yyyy/MM/dd'-'HH:mm:ss";
	static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_PATTERN);

	public CollectData(Date datetime, String data, String address, String name) {
		// Example: a reading with year 1970 and time 10:15:00 takes the year, month and day of
		// baseDate and keeps 10:15:00. Without a baseDate it is left as is. A reading from year
		// 2000 onward replaces baseDate.
		this.date.setTime(datetime);

		//年がない場合の処理（過去に現在の年を記憶しておく。）
		if (this.date.get(Calendar.YEAR) < 2000) {
			if (CollectData.baseDate != null) {
				this.date.set(CollectData.baseDate.get(Calendar.YEAR), CollectData.baseDate.get(Calendar.MONTH), CollectData.baseDate.get(Calendar.DATE));
			}
		} else {
			CollectData.baseDate = Calendar.getInstance();
			CollectData.baseDate.set(this.date.get(Calendar.YEAR), this.date.get(Calendar.MONTH), this.date.get(Calendar.DATE));
		}

		this.data = data;
		// A null address or name means "look it up by card ID"; an empty string passed in is kept
		// as is.
		if (address == null) {
			this.address = getAddress(data);
		} else {
			this.address = address;
		}
		if (name == null) {
			this.name = getName(data);
		} else {
			this.name = name;
		}
	}

	public CollectData(Date datetime, String data) {
		this(datetime, data, null, null);
	}


	public Element getXmlElement(Document document) {


		Element point = document.createElement("point");
		point.setAttribute("id", this.data);
		point.setAttribute("datetime", dateTimeFormat.format(this.date.getTime()));

		Element addrEle = document.createElement("address");
		// When the lookup finds no match, the address and name are empty strings, not null.
		addrEle.appendChild(document.createTextNode(this.address));
		point.appendChild(addrEle);

		Element nameEle = document.createElement("name");
		nameEle.appendChild(document.createTextNode(this.name));
		point.appendChild(nameEle);

		return point;
	}





	public String[] getRecordStrs() {
		String[] strs = new String[4];
		strs[0] = dateTimeFormat.format(this.date.getTime());
		strs[1] = this.data;
		strs[2] = this.address;
		strs[3] = this.name;
		return strs;
	}



	public String getAddress(String dataStr) {
		if (CardRegister.taglistFile == null) return "";
		Iterator<CsvRecord> i = CardRegister.taglistFile.iterator();
		while(i.hasNext()) {
			CsvRecord rec = i.next();
			String idStr = rec.get(0);
			// The first record whose first field equals the card ID wins; the comparison is exact
			// and case-sensitive.
			if (idStr.equals(dataStr))  {
				return rec.get(1);
			}
		}
		return "";
	}



	public String getName(String dataStr) {
		if (CardRegister.taglistFile == null) return "";
		Iterator<CsvRecord> i = CardRegister.taglistFile.iterator();
		while(i.hasNext()) {
			CsvRecord rec = i.next();
			String idStr = rec.get(0);
			if (idStr.equals(dataStr))  {
				// A matching record without a third field yields an empty name instead of an
				// exception.
				try {
					return rec.get(2);
				} catch (IndexOutOfBoundsException ioobe) {;}
				return "";
			}
		}
		return "";
	}
}
