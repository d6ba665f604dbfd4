package lanmefen.yuu.register;

import java.awt.Frame;

/**
 * Asks before the program ends; はい stops card reading and exits.
 */
public class QuitDialog extends ConfirmDialog {

	public QuitDialog(Frame parent, boolean modal) {
		super(parent, modal, "終了しますか？");
	}

	void yes() {
		((CardRegister) this.getOwner()).close();
		System.exit(0);
	}
}
