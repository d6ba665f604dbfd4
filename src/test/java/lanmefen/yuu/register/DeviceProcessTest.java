/*
 * Tests card reading against pcscd's virtual reader, which is driven by a child Java process. The
 * test writes card IDs to that process's input, and an empty line comes before a card is presented
 * again. The checks cover table rows, the text area, the XML files, and the bell files that appear
 * in target.
 */
package lanmefen.yuu.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lanmefen.yuu.tools.PlaySound;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Card reading on pcscd's virtual reader, fed by stubs/VirtualCard.java; the bell plays into the
 * speaker stand-in's files target/speaker.raw*.
 */
class DeviceProcessTest extends SwingTestBase {
	static final String TAGS = "0123456789ABCDEF,hahaoya@localhost,たろう\n";
	Process card;
	PrintWriter reader;

	@BeforeEach
	void startCard() throws Exception {
		writeTagList(TAGS);
		// Only the input is a pipe, so the test can type card IDs into the process, while its
		// output and errors go to this console.
		this.card = new ProcessBuilder("java", BASEDIR.resolve("stubs/VirtualCard.java").toString()).inheritIO()
				.redirectInput(ProcessBuilder.Redirect.PIPE).start();
		this.reader = new PrintWriter(this.card.getOutputStream(), true);
		// Old bell files are deleted so each test counts only the bells it causes.
		for (File file : speakerFiles()) file.delete();
	}

	@AfterEach
	void endCard() throws Exception {
		// Closing the pipe ends the process's input, and waitFor holds the next test until the
		// process has exited.
		this.reader.close();
		this.card.waitFor();
	}

	static File[] speakerFiles() {
		// listFiles gives null when target is missing, but copyFiles creates target before each
		// test.
		return new File("target").listFiles((dir, name) -> name.startsWith("speaker.raw"));
	}

	@Test
	void runReadsEachPresentedCardAndStopEndsTheReading() throws Exception {
		CardRegister frame = start();
		// Clicking on the event thread starts reading and changes the label to 停止; a second click
		// stops reading and restores 実行.
		SwingUtilities.invokeAndWait(frame.openButton::doClick);
		assertEquals("停止", frame.openButton.getText());
		this.reader.println("0123456789ABCDEF");
		waitUntil(() -> CardRegister.tmodel.getRowCount() == 1);
		assertEquals("0123456789ABCDEF", CardRegister.tmodel.getValueAt(0, 1));
		assertEquals("hahaoya@localhost", CardRegister.tmodel.getValueAt(0, 2));
		assertEquals("たろう", CardRegister.tmodel.getValueAt(0, 3));
		// The ID is also appended to the text area, one per line.
		assertEquals("0123456789ABCDEF\n", CardRegister.textArea.getText());
		waitUntil(() -> speakerFiles().length == 1);

		this.reader.println("FEDCBA9876543210");
		waitUntil(() -> CardRegister.tmodel.getRowCount() == 2);
		assertEquals("", CardRegister.tmodel.getValueAt(1, 2));
		assertEquals("", CardRegister.tmodel.getValueAt(1, 3));

		SwingUtilities.invokeAndWait(frame.openButton::doClick);
		assertEquals("実行", frame.openButton.getText());
		this.reader.println("0123456789ABCDEF");
		// After stopping, a card presented for 2 seconds must add no row.
		Thread.sleep(2000);
		assertEquals(2, CardRegister.tmodel.getRowCount());
	}

	@Test
	void aCardLeftOnTheReaderCountsOnceAndAgainWhenPresentedAgain() throws Exception {
		CardRegister frame = start();
		SwingUtilities.invokeAndWait(frame.openButton::doClick);
		this.reader.println("0123456789ABCDEF");
		waitUntil(() -> CardRegister.tmodel.getRowCount() == 1);
		// A card left on the reader must not be counted again while it stays there.
		Thread.sleep(2000);
		assertEquals(1, CardRegister.tmodel.getRowCount());

		this.reader.println();
		Thread.sleep(1500);
		this.reader.println("0123456789ABCDEF");
		waitUntil(() -> CardRegister.tmodel.getRowCount() == 2);
	}

	@Test
	void xmlOutputWritesTheReadingWithTheDevice() throws Exception {
		start("-xml");
		FilenameFilter xml = (dir, name) -> name.matches("data_\\d{14}\\.xml");
		for (File file : new File(".").listFiles(xml)) file.delete();
		// command() runs on the test thread without the reader, and the assert that follows
		// expects the XML file to exist once it returns.
		new DeviceProcess().command("0123456789ABCDEF");
		File[] written = new File(".").listFiles(xml);
		assertEquals(1, written.length);
		Element collect = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(written[0]).getDocumentElement();
		assertEquals("collect", collect.getTagName());
		assertTrue(collect.getAttribute("datetime").matches("\\d{4}/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(new DeviceData().name, ((Element) collect.getElementsByTagName("device").item(0)).getAttribute("name"));
		Element point = (Element) collect.getElementsByTagName("point").item(0);
		assertEquals("0123456789ABCDEF", point.getAttribute("id"));
		// The file name has 14 digits, collect and point share one datetime, and the device name
		// is this host's name from DeviceData.
		assertEquals(collect.getAttribute("datetime"), point.getAttribute("datetime"));
		assertEquals("hahaoya@localhost", point.getElementsByTagName("address").item(0).getTextContent());
		assertEquals("たろう", point.getElementsByTagName("name").item(0).getTextContent());
		// The reading's bell plays on its own thread: wait for it, so the next test counts only its own.
		waitUntil(() -> speakerFiles().length == 1);
	}

	@Test
	void twoReadingsInARowEachRingTheWholeBell() throws Exception {
		start();
		DeviceProcess process = new DeviceProcess();
		process.command("0123456789ABCDEF");
		process.command("FEDCBA9876543210");
		AudioFileFormat bell = AudioSystem.getAudioFileFormat(new File("lib/belltree.aiff"));
		// The bell's total bytes are frames times frame size; for example, 44100 frames of 4 bytes
		// give 176400 bytes.
		long bellBytes = (long) bell.getFrameLength() * bell.getFormat().getFrameSize();
		// Each speaker file must reach the full length, so the second reading must not cut off the
		// first bell.
		waitUntil(() -> speakerFiles().length == 2 && Arrays.stream(speakerFiles()).allMatch(file -> file.length() == bellBytes));
	}

	@Test
	void twoReadingsInOneSecondKeepTheirXmlFiles() throws Exception {
		start("-xml");
		// Two readings within one second would share a 14-digit name, so the filter matches any
		// data_ name and both files must be kept.
		FilenameFilter xml = (dir, name) -> name.startsWith("data_");
		for (File file : new File(".").listFiles(xml)) file.delete();
		DeviceProcess process = new DeviceProcess();
		process.command("0123456789ABCDEF");
		process.command("FEDCBA9876543210");
		assertEquals(2, new File(".").listFiles(xml).length);
		waitUntil(() -> speakerFiles().length == 2);
	}

	@Test
	void bellCheckPlaysFiveTimes() throws Exception {
		// PlaySound's main is expected to leave five speaker files.
		PlaySound.main(new String[0]);
		waitUntil(() -> speakerFiles().length == 5);
	}
}
