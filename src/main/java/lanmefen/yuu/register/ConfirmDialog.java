/*
 * Base class for yes/no questions. A JOptionPane carrying the two answer strings fills the dialog,
 * and the dialog listens for the pane's value to change. Subclasses supply the message and yes().
 */
package lanmefen.yuu.register;

import java.awt.Font;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A question answered with はい / いいえ; はい runs yes(). Either answer closes the dialog.
 */
abstract class ConfirmDialog extends JDialog implements PropertyChangeListener {

	ConfirmDialog(Frame parent, boolean modal, String message) {
		super(parent, CardRegister.PROGRAM_NAME, modal);
		JLabel label = new JLabel(message);
		label.setFont(new Font("Dialog", Font.PLAIN, 12));
		JOptionPane pane = new JOptionPane(label, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
				null, new String[] {"はい", "いいえ"});
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, this);
		this.setContentPane(pane);
		this.pack();
		this.setLocationRelativeTo(parent);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		this.dispose();
		// The new value is the chosen option string, so only はい runs yes(). The dialog is disposed
		// first, so it is already gone when yes() acts.
		if ("はい".equals(evt.getNewValue())) yes();
	}

	abstract void yes();
}
