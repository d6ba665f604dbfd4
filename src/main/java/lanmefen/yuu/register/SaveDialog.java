/*
 * On はい, every table row is copied into CardRegister's in-memory tag list, and the list is then
 * written to disk. Each row's card ID in column 1 finds or creates a record, and that record's
 * address and name are taken from columns 2 and 3. A failed save is logged and shown in an error
 * dialog.
 */
package lanmefen.yuu.register;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JOptionPane;

import jp.co.areaweb.tools.csv.CsvRecord;

/**
 * Asks before the table's card ID, address and name go into the tag list and its file.
 */
public class SaveDialog extends ConfirmDialog {

	public SaveDialog(Frame parent, boolean modal) {
		super(parent, modal, "登録データを保存しますか？");
	}

	void yes() {
		// An edit still open in a cell counts too.
		if (CardRegister.recordTable.isEditing()) CardRegister.recordTable.getCellEditor().stopCellEditing();
		for (int row = 0; row < CardRegister.tmodel.getRowCount(); row++) {
			String id = (String) CardRegister.tmodel.getValueAt(row, 1);
			CsvRecord record = null;
			for (CsvRecord tag : CardRegister.taglistFile) {
				if (tag.get(0).equals(id)) {
					record = tag;
					break;
				}
			}
			if (record == null) {
				record = new CsvRecord();
				record.add(id);
				CardRegister.taglistFile.add(record);
			}
			// Everything after the ID is dropped before the two adds, so the record ends with
			// exactly three fields. For example, "0102030405060708," becomes
			// "0102030405060708,sofu@localhost,じろう".
			record.subList(1, record.size()).clear();
			record.add((String) CardRegister.tmodel.getValueAt(row, 2));
			record.add((String) CardRegister.tmodel.getValueAt(row, 3));
		}
		try {
			CardRegister.taglistFile.save();
			CardRegister.logger.info("登録データを保存しました。");
		} catch (IOException e) {
			CardRegister.logger.warning("登録データの保存に失敗しました。" + e.toString());
			JOptionPane.showMessageDialog(this.getOwner(), e.toString(), "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}
}
