/*
 * Sends mail to a GreenMail SMTP server running inside the test. Before each test, the settings
 * file points at its port with no user, and the tag list holds one card with an address. One test
 * checks the notices for a known and an unknown card; the other checks login with a password saved
 * through the settings dialog.
 */
package lanmefen.yuu.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lanmefen.yuu.tools.SpeedMail;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.mail.AuthenticationFailedException;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The mail notice of each reading, sent to GreenMail on a free local port.
 */
class MailTest extends SwingTestBase {
	/**
	 * dynamicPort takes a free port, which getSmtp().getPort() reads back when the settings file
	 * is written.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@BeforeEach
	void settings() throws Exception {
		writeTagList("0123456789ABCDEF,hahaoya@localhost,たろう\n");
		Files.writeString(Path.of("config/sendmail.properties"), "mail.smtp.host=localhost\nmail.smtp.port="
				+ greenMail.getSmtp().getPort() + "\nmail.from=register@localhost\nmail.to=sensei@localhost\n");
	}

	@Test
	void eachReadingMailsTheCardsAddressOrTheDefaultRecipient() throws Exception {
		start("-mail");
		new DeviceProcess().command("0123456789ABCDEF");
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("hahaoya@localhost", mail.getAllRecipients()[0].toString());
		// A known card's notice goes to its own address, and the subject and body use the name
		// from the tag list.
		assertEquals("たろうちゃん、登校しました。", mail.getSubject());
		assertTrue(mail.getContent().toString().contains("なまえ:\tたろう"));

		new DeviceProcess().command("FEDCBA9876543210");
		assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		// A card that is not in the tag list is mailed to the default recipient in mail.to.
		assertEquals("sensei@localhost", greenMail.getReceivedMessages()[1].getAllRecipients()[0].toString());
	}

	@Test
	void theUserOfTheSettingsLogsInWithTheDecryptedPassword() throws Exception {
		greenMail.setUser("sensei@localhost", "sensei", "himitsu");
		CardRegister frame = start();
		saveLogin(frame, "sensei", "machigai");
		// With a wrong password saved, sending fails at login. Saving the right one through the
		// dialog lets the same settings file send.
		assertThrows(AuthenticationFailedException.class, new SpeedMail("config/sendmail.properties")::call);
		saveLogin(frame, "sensei", "himitsu");
		new SpeedMail("config/sendmail.properties").call();
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
