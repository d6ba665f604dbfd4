/*
 * A small dialog shows the program name centred above an OK button. The constructor lays out both
 * parts, sizes the window and places it over the parent. The dialog listens to its own button, and
 * pressing OK disposes it.
 */
package lanmefen.yuu.register;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows the program's name.
 */
public class AboutDialog extends JDialog implements ActionListener {

	public AboutDialog(Frame parent, boolean modal) {
		super(parent, "'" + CardRegister.PROGRAM_NAME + "'について", modal);
		JLabel label = new JLabel(CardRegister.PROGRAM_NAME, SwingConstants.CENTER);
		label.setFont(new Font("Dialog", Font.PLAIN, 12));
		label.setBorder(BorderFactory.createEmptyBorder(16, 32, 8, 32));
		this.add(label, BorderLayout.CENTER);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		this.add(buttonPanel, BorderLayout.SOUTH);

		// pack has to come after both add calls so the window fits the label and the button, and
		// setLocationRelativeTo centres that final size.
		this.pack();
		this.setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent event) {
		this.dispose();
	}
}
