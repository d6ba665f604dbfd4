/*
 * End-to-end tests of the main window. Each test starts the program with command-line switches,
 * drives its menus and dialogs, and then checks the table model, the config files or the log
 * format. The close-box path runs in a child JVM that executes this class's main, because
 * answering はい calls System.exit.
 */
package lanmefen.yuu.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import deister.jp.tools.YuuLogFormatter;
import lanmefen.yuu.tools.mail.gui.SettingDialog;
import lanmefen.yuu.tools.properties.Encrypt;

import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CardRegisterTest extends SwingTestBase {

	@Test
	void startOpensTheWindowTicksTheModesAndLogsTheStart() throws Exception {
		// The three switches turn on XML output, tag mode and mail. The asserts then check the
		// menu titles, the address column header and the idle label of the run button.
		CardRegister frame = start("-xml", "-tag", "-mail");
		assertTrue(frame.isShowing());
		assertEquals("ファイル(F)", frame.mainMenuBar.getMenu(0).getText());
		assertEquals("モード(M)", frame.mainMenuBar.getMenu(1).getText());
		assertEquals("ヘルプ(H)", frame.mainMenuBar.getMenu(2).getText());
		assertEquals("送信先アドレス", CardRegister.recordTable.getColumnName(2));
		assertEquals("実行", frame.openButton.getText());
		assertTrue(CardRegister.isMail() && CardRegister.isXMLout());

		Handler console = null;
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			if (handler instanceof ConsoleHandler) console = handler;
		}
		// Starting the program must put YuuLogFormatter on the root logger's console handler.
		// Formatting a record by hand then checks the one-line layout, including the trailing line
		// separator matched by \R.
		assertTrue(console.getFormatter() instanceof YuuLogFormatter);
		String line = console.getFormatter().format(new LogRecord(Level.INFO, "カード・レジスター - プログラム起動"));
		assertTrue(line.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d INFO カード・レジスター - プログラム起動\\R"), line);
	}

	@Test
	void tagModeListsEveryRecordWithEditableAddressAndName() throws Exception {
		writeTagList("01010A10E41B2C3D,hahaoya@localhost,たろう\n0102030405060708,chichioya@localhost,はなこ\n");
		start("-tag");
		assertEquals(2, CardRegister.tmodel.getRowCount());
		assertEquals("0102030405060708", CardRegister.tmodel.getValueAt(1, 1));
		assertEquals("chichioya@localhost", CardRegister.tmodel.getValueAt(1, 2));
		assertEquals("はなこ", CardRegister.tmodel.getValueAt(1, 3));
		assertTrue(CardRegister.tmodel.isCellEditable(0, 2) && CardRegister.tmodel.isCellEditable(0, 3));
		// In tag mode only columns 2 and 3 (address and name) can be edited; columns 0 and 1
		// cannot.
		assertFalse(CardRegister.tmodel.isCellEditable(0, 0) || CardRegister.tmodel.isCellEditable(0, 1));
	}

	@Test
	void saveWritesTheTableIntoTheTagListOnlyWhenConfirmed() throws Exception {
		// The second record has an empty address and no name, so saving must fill it in place
		// instead of adding a second record for the same ID.
		String before = "01010A10E41B2C3D,hahaoya@localhost,たろう\n0102030405060708,\n";
		writeTagList(before);
		CardRegister frame = start();
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is an existing ID edited in the table. Row 1 is a new ID whose name contains a
			// comma, so the saved CSV must quote that name.
			CardRegister.tmodel.addRow(new CollectData(new Date(), "0102030405060708").getRecordStrs());
			CardRegister.tmodel.setValueAt("sofu@localhost", 0, 2);
			CardRegister.tmodel.setValueAt("じろう", 0, 3);
			CardRegister.tmodel.addRow(new CollectData(new Date(), "0A0B0C0D0E0F1011", "sobo@localhost", "さぶろう, 3年").getRecordStrs());
		});

		// Answering いいえ must leave the file exactly as it was written.
		click(open(frame.miSave, SaveDialog.class), "いいえ");
		assertEquals(before, Files.readString(Path.of("config/taglist.csv")));

		click(open(frame.miSave, SaveDialog.class), "はい");
		assertEquals("01010A10E41B2C3D,hahaoya@localhost,たろう\n0102030405060708,sofu@localhost,じろう\n"
				+ "0A0B0C0D0E0F1011,sobo@localhost,\"さぶろう, 3年\"\n", Files.readString(Path.of("config/taglist.csv")));
		// A new reading looks the card up in the updated in-memory tag list, so it gets back the
		// address and name just saved.
		CollectData reading = new CollectData(new Date(), "0102030405060708");
		assertEquals("sofu@localhost", reading.address);
		assertEquals("じろう", reading.name);
	}

	@Test
	void settingsShowTheSavedValuesAndSaveOnlyOnOk() throws Exception {
		CardRegister frame = start();
		// saveLogin goes through the settings dialog, so fields 0 and 1 show the host and port
		// from the copied settings file.
		List<JTextField> fields = saveLogin(frame, "sensei", "himitsu");
		assertEquals("localhost", fields.get(0).getText());
		assertEquals("2525", fields.get(1).getText());

		Properties saved = new Properties();
		saved.load(new FileInputStream("config/sendmail.properties"));
		assertEquals("sensei", saved.getProperty("mail.user"));
		// The stored password must differ from the typed one and still decrypt back to it.
		assertNotEquals("himitsu", saved.getProperty("mail.password"));
		assertEquals("himitsu", Encrypt.decrypt(saved.getProperty("mail.password")));

		String text = Files.readString(Path.of("config/sendmail.properties"));
		SettingDialog dialog = open(frame.miSetting, SettingDialog.class);
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("smtp.example.jp"));
		click(dialog, "キャンセル");
		assertEquals(text, Files.readString(Path.of("config/sendmail.properties")));
		// Cancel wrote nothing, and reopening reloads the file. The typed host is therefore
		// replaced by the saved one, and the password field shows the decrypted password.
		open(frame.miSetting, SettingDialog.class);
		assertEquals("localhost", fields.get(0).getText());
		assertEquals("himitsu", fields.get(3).getText());
	}

	@Test
	void aboutShowsTheProgramNameAndCloses() throws Exception {
		CardRegister frame = start();
		AboutDialog dialog = open(frame.miAbout, AboutDialog.class);
		assertEquals(CardRegister.PROGRAM_NAME, find(dialog, JLabel.class).get(0).getText());
		click(dialog, "OK");
		assertFalse(dialog.isShowing());
	}

	@Test
	void quitAsksAndNoGoesOn() throws Exception {
		CardRegister frame = start();
		click(open(frame.miExit, QuitDialog.class), "いいえ");
		assertTrue(frame.isShowing());
	}

	@Test
	void closeBoxAsksAndYesEndsTheProgramWithStatusZero() throws Exception {
		// Runs main below in a new JVM with the same class path and basedir, because System.exit
		// would otherwise end the test JVM. inheritIO sends that JVM's output here.
		Process program = new ProcessBuilder("java", "-Dbasedir=" + BASEDIR,
				"-cp", System.getProperty("java.class.path"), getClass().getName())
				.inheritIO().start();
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		// Status 0 shows that QuitDialog's System.exit(0) ran before main's own fallback, which
		// exits with 1.
		assertEquals(0, program.exitValue());
	}

	/** The program of the test above: it presses the close box and answers はい. */
	public static void main(String[] args) throws Exception {
		// Outside JUnit no @BeforeEach method runs, so main copies the files itself.
		new CardRegisterTest().copyFiles();
		CardRegister frame = start();
		javax.swing.JButton closeBox = new javax.swing.JButton();
		// This button is never shown. Its action sends WINDOW_CLOSING to the frame, as the close
		// box does, so open() can wait for the QuitDialog that appears.
		closeBox.addActionListener(e -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		click(open(closeBox, QuitDialog.class), "はい");
		// If はい did not end the program, this exit(1) after 30 seconds makes the waiting test fail
		// on the status, well within its 60-second wait.
		Thread.sleep(30000);
		System.exit(1);
	}
}
