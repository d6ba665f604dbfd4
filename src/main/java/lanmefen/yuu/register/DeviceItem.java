/*
 * Base class for one labelled row on a fixed line of 200 by 18 pixels. Subclasses supply the input
 * component in setupField and handle its actions. createItem stores the value, builds the
 * right-aligned label and places the label and field side by side.
 */
package lanmefen.yuu.register;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class DeviceItem extends JPanel implements ActionListener {
	JLabel label;
	JComponent field;
	String value = "";	
	
	
	public static final int ITEM_WIDTH_1 = 120;
	public static final int ITEM_WIDTH_2 = 80;
	public static final int LINE_WIDTH = ITEM_WIDTH_1 + ITEM_WIDTH_2;
	public static final int LINE_HEIGHT = 18;
	
	public DeviceItem(String name) {
		// A null layout manager means children keep the bounds set in createItem.
		super(null);
	}
	
	
	void createItem(String name, String value) {
		this.value = value;
		setupLabel(name, value);
		// setupField must assign field, because the setBounds call below uses it.
		setupField(value);
		
		// The label stops 6 pixels short of the 120-pixel first column, leaving a gap before the
		// field at x=120.
		label.setBounds(0, 0, ITEM_WIDTH_1-6, LINE_HEIGHT);
		field.setBounds(ITEM_WIDTH_1, 0, ITEM_WIDTH_2, LINE_HEIGHT);
		
		this.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
	}
	
	
	JLabel setupLabel(String name, String value) {
		label = new JLabel(name, SwingConstants.RIGHT);
		add(label);
		return label;
	}
	
	abstract void setupField(String value);	
	
	abstract public void actionPerformed(ActionEvent e);

}
