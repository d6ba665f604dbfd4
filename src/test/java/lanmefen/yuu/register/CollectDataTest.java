/*
 * Tests how CollectData fills in the address and name from CardRegister's shared tag list. The
 * cases are no list, a full record, a record without a name, and an ID that is only a prefix of
 * listed IDs.
 */
package lanmefen.yuu.register;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Date;

import jp.co.areaweb.tools.csv.CsvFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectDataTest {

	@AfterEach
	void noTagList() {
		// The tag list is static, so it is cleared after the test to keep it from other tests.
		CardRegister.taglistFile = null;
	}

	@Test
	void looksUpAddressAndNameByTheWholeCardId(@TempDir File dir) throws Exception {
		CollectData none = new CollectData(new Date(), "0102030405060708");
		assertEquals("", none.address);
		assertEquals("", none.name);

		File file = new File(dir, "taglist.csv");
		java.nio.file.Files.writeString(file.toPath(),
				"0102030405060708,hahaoya@localhost,たろう\n01020304,chichioya@localhost\n");
		CardRegister.taglistFile = new CsvFile(file.getPath());
		CardRegister.taglistFile.load();

		CollectData known = new CollectData(new Date(), "0102030405060708");
		assertEquals("hahaoya@localhost", known.address);
		assertEquals("たろう", known.name);
		CollectData noName = new CollectData(new Date(), "01020304");
		assertEquals("chichioya@localhost", noName.address);
		assertEquals("", noName.name);
		// 010203 is a prefix of both listed IDs but matches neither, because the lookup compares
		// the whole ID.
		CollectData unknown = new CollectData(new Date(), "010203");
		assertEquals("", unknown.address);
		assertEquals("", unknown.name);
	}
}
