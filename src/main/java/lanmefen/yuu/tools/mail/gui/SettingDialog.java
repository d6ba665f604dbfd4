/*
 * Edits the mail settings file. ITEMS pairs each property key with its label and fixes the row
 * order, which is also the index of each field. Opening the dialog reloads the file and decrypts
 * the password. OK encrypts the password and writes the fields back, and both buttons then hide
 * the dialog, so Cancel leaves the file untouched.
 */
package lanmefen.yuu.tools.mail.gui;

import lanmefen.yuu.tools.properties.Encrypt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits the mail settings file: SMTP server, port, user, password (kept encrypted), sender and
 * default recipient. The key names are JavaMail's where it has one.
 */
public class SettingDialog extends JDialog implements ActionListener {
	public static final String PASSWORD = "mail.password";
	/**
	 * The row order here is the order of fields[] and of the grid, and callers reach the fields by
	 * index: index 2 is the user and index 3 the password.
	 */
	static final String[][] ITEMS = {
		{"mail.smtp.host", "SMTPサーバー"},
		{"mail.smtp.port", "ポート"},
		{"mail.user", "ユーザー"},
		{PASSWORD, "パスワード"},
		{"mail.from", "送信元 (From)"},
		{"mail.to", "既定の送信先 (To)"},
	};

	String propertiesFilename;
	Logger logger;
	Properties properties = new Properties();
	JTextField[] fields = new JTextField[ITEMS.length];
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("キャンセル");

	public SettingDialog(Frame parent, boolean modal, String propertiesFilename, Logger logger) {
		super(parent, "メール送信の設定", modal);
		this.propertiesFilename = propertiesFilename;
		this.logger = logger;

		// Zero rows with two columns lets the grid add one label/field row per item.
		JPanel itemPanel = new JPanel(new GridLayout(0, 2, 6, 4));
		itemPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (int i = 0; i < ITEMS.length; i++) {
			JLabel label = new JLabel(ITEMS[i][1]);
			label.setFont(new Font("Dialog", Font.PLAIN, 12));
			itemPanel.add(label);
			// JPasswordField is a JTextField subclass, so the same array and getText serve the
			// password row too.
			this.fields[i] = ITEMS[i][0].equals(PASSWORD) ? new JPasswordField(20) : new JTextField(20);
			itemPanel.add(this.fields[i]);
		}
		this.add(itemPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		this.okButton.addActionListener(this);
		buttonPanel.add(this.okButton);
		this.cancelButton.addActionListener(this);
		buttonPanel.add(this.cancelButton);
		this.add(buttonPanel, BorderLayout.SOUTH);

		this.pack();
		this.setLocationRelativeTo(parent);
	}

	public String getPropertiesFilename() {
		return this.propertiesFilename;
	}

	/**
	 * Shows the saved settings each time the dialog opens.
	 */
	public void setVisible(boolean visible) {
		// Loading before showing means each open, even after Cancel, drops unsaved edits and shows
		// the values now in the file.
		if (visible) load();
		super.setVisible(visible);
	}

	void load() {
		// A fresh Properties on each load drops keys from earlier loads. save writes back every
		// key loaded here plus the six items, so other keys in the file are kept.
		this.properties = new Properties();
		try (InputStream in = new FileInputStream(this.propertiesFilename)) {
			this.properties.load(in);
			for (int i = 0; i < ITEMS.length; i++) {
				String value = this.properties.getProperty(ITEMS[i][0], "");
				// A missing key shows as empty, and an empty password stays empty through decrypt.
				// On a read or decrypt failure, the fields already filled keep their new text and
				// later fields keep their old text.
				this.fields[i].setText(ITEMS[i][0].equals(PASSWORD) ? Encrypt.decrypt(value) : value);
			}
		} catch (IOException | GeneralSecurityException e) {
			this.logger.warning("メール設定を読み込めません。" + e.toString());
		}
	}

	void save() {
		try (OutputStream out = new FileOutputStream(this.propertiesFilename)) {
			for (int i = 0; i < ITEMS.length; i++) {
				String value = this.fields[i].getText();
				this.properties.setProperty(ITEMS[i][0], ITEMS[i][0].equals(PASSWORD) ? Encrypt.encrypt(value) : value);
			}
			this.properties.store(out, "mail settings");
			this.logger.info("メール設定を保存しました。");
		} catch (IOException | GeneralSecurityException e) {
			this.logger.warning("メール設定を保存できません。" + e.toString());
			JOptionPane.showMessageDialog(this, e.toString(), "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void actionPerformed(ActionEvent event) {
		// Any other source, meaning Cancel, only hides the dialog.
		if (event.getSource() == this.okButton) save();
		this.setVisible(false);
	}
}
