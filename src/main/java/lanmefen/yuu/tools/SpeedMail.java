/*
 * Sends one plain-text mail with JavaMail, using settings loaded from a properties file. The
 * constructor loads the file, the setters fill in subject, body and recipient, and call() sends.
 * As a Callable it can be given to an executor, and call() throws whatever the send throws.
 */
package lanmefen.yuu.tools;

import lanmefen.yuu.tools.mail.gui.SettingDialog;
import lanmefen.yuu.tools.properties.Encrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * One plain-text mail, sent through SMTP with the settings that SettingDialog saves.
 */
public class SpeedMail implements Callable<Void> {
	Properties properties = new Properties();
	String subject = "";
	String content = "";

	public SpeedMail(String propertiesFilename) throws IOException {
		try (InputStream in = new FileInputStream(propertiesFilename)) {
			this.properties.load(in);
		}
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** Replaces the default recipient. */
	public void setTo(String to) {
		this.properties.setProperty("mail.to", to);
	}

	public Void call() throws Exception {
		// The session takes the SMTP host and port from these properties, and setFrom() with no
		// argument takes the sender from mail.from.
		MimeMessage message = new MimeMessage(Session.getInstance(this.properties));
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, this.properties.getProperty("mail.to"));
		message.setSubject(this.subject, "UTF-8");
		message.setText(this.content, "UTF-8");
		String user = this.properties.getProperty("mail.user", "");
		// An empty or missing mail.user sends without a login. Otherwise the stored password is
		// decrypted with Encrypt before it is used.
		if (user.isEmpty()) {
			Transport.send(message);
		} else {
			Transport.send(message, user, Encrypt.decrypt(this.properties.getProperty(SettingDialog.PASSWORD)));
		}
		return null;
	}
}
