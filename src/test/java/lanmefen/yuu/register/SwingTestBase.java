/*
 * Shared setup and helpers for the GUI tests. Before each test it copies the bell and the mail
 * settings from the project directory and empties the tag list. After each test it disposes every
 * window and closes the main frame. open clicks a control and polls for the window it brings up,
 * find walks the component tree depth first, and click presses a button by its label on the event
 * thread.
 */
package lanmefen.yuu.register;

import lanmefen.yuu.tools.mail.gui.SettingDialog;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the program in target/test-work (the working directory that the build gives the tests),
 * with the project's lib/ and config/ copied there, and finds and clicks its dialogs.
 */
abstract class SwingTestBase {
	/**
	 * The basedir system property must be set, as the child JVM in CardRegisterTest receives it;
	 * Path.of throws on null.
	 */
	static final Path BASEDIR = Path.of(System.getProperty("basedir"));

	@BeforeEach
	void copyFiles() throws IOException {
		for (String dir : new String[] {"lib", "config", "target"}) Files.createDirectories(Path.of(dir));
		for (String file : new String[] {"lib/belltree.aiff", "config/sendmail.properties"}) {
			Files.copy(BASEDIR.resolve(file), Path.of(file), StandardCopyOption.REPLACE_EXISTING);
		}
		writeTagList("");
	}

	@AfterEach
	void closeFrame() throws Exception {
		for (Window window : Window.getWindows()) SwingUtilities.invokeAndWait(window::dispose);
		// close stops the main frame's card reading, as QuitDialog uses it, so no reading carries
		// over into the next test.
		if (CardRegister.mainFrame != null) CardRegister.mainFrame.close();
	}

	static void writeTagList(String text) throws IOException {
		Files.writeString(Path.of("config/taglist.csv"), text);
	}

	static CardRegister start(String... args) throws Exception {
		CardRegister.main(args);
		return CardRegister.mainFrame;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails the test once 15 seconds have passed.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) fail("timed out");
		}
	}

	/** Chooses a menu item or button whose dialog is modal, and waits for that dialog. */
	static <T extends Window> T open(AbstractButton item, Class<T> type) throws InterruptedException {
		// invokeLater is used because a modal dialog's setVisible blocks the event thread's call
		// until the dialog closes; the poll below then waits for the dialog to show.
		SwingUtilities.invokeLater(item::doClick);
		List<T> found = new ArrayList<>();
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				// found accumulates across polls, and only the first showing match is returned.
				if (type.isInstance(window) && window.isShowing()) found.add(type.cast(window));
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			if (component instanceof Container) found.addAll(find((Container) component, type));
		}
		return found;
	}

	static void click(Container container, String text) throws Exception {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				// Only the first button with that label is pressed.
				SwingUtilities.invokeAndWait(button::doClick);
				return;
			}
		}
		fail("no button " + text);
	}

	/** Saves a user and password through ファイル > 設定...; returns the dialog's fields. */
	static List<JTextField> saveLogin(CardRegister frame, String user, String password) throws Exception {
		SettingDialog dialog = open(frame.miSetting, SettingDialog.class);
		// Fields come back in tree order, which here is the ITEMS order, so index 2 is the user
		// and index 3 the password.
		List<JTextField> fields = find(dialog, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(2).setText(user);
			fields.get(3).setText(password);
		});
		click(dialog, "OK");
		return fields;
	}
}
