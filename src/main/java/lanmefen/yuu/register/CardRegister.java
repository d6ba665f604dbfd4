/*
 * Builds and runs the card register window. main reads the -mail, -xml and -tag switches, and the
 * constructor lays out a log text area, a four-column record table and a run/stop toggle, then
 * loads config/taglist.csv. Clicking the toggle alternates between open(), which starts a
 * DeviceProcess thread, and close(), which stops and joins it; openFlag tracks which one ran last.
 * Much of the state is static and shared with other classes: the table model, text area, data
 * store, device, tag list and the mail and XML check boxes read through isMail() and isXMLout(). A
 * static initializer configures java.util.logging from an embedded properties string before any
 * instance exists.
 */
package lanmefen.yuu.register;

import lanmefen.yuu.tools.mail.gui.SettingDialog;
import lanmefen.yuu.tools.properties.Encrypt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import jp.co.areaweb.tools.csv.CsvFile;
import jp.co.areaweb.tools.csv.CsvRecord;

/**
 * The frame is its own listener for menu and button actions, window events and property changes of
 * the two mode check boxes.
 */
public class CardRegister extends JFrame implements ActionListener, WindowListener, PropertyChangeListener {

	public static final String PROGRAM_NAME = "カード・レジスター";
	/**
	 * Fed to LogManager.readConfiguration in the static initializer. The root level FINEST lets
	 * every record through, but the console handler prints only INFO and above, so logger.fine
	 * calls such as the one in propertyChange do not reach the console.
	 */
	protected static final String LOGGING_PROPERTIES_DATA = 
			"handlers=java.util.logging.ConsoleHandler\n"
			+ ".level=FINEST\n"
			+ "java.util.logging.ConsoleHandler.level=INFO\n"
			+ "java.util.logging.ConsoleHandler.formatter=deister.jp.tools.YuuLogFormatter";


	/**
	 * Set in the constructor so other classes can reach the window; it stays null until a
	 * CardRegister has been built.
	 */
	public static CardRegister mainFrame = null;
	/**
	 * Guards addNotify so the inset adjustment is applied at most once, even if addNotify runs
	 * again.
	 */
	boolean fComponentsAdjusted = false;
	JPanel buttonPanel;
	JToggleButton openButton;
	JMenuBar mainMenuBar;
	JMenu menuFile;
	JMenuItem miSetting;
	public static SettingDialog settingDialog;
	JMenuItem miSave;
	JMenuItem miExit;
	/**
	 * Static so isMail() can read it without an instance. It is assigned in the constructor, so
	 * isMail() and isXMLout() must only be called after construction.
	 */
	static JCheckBoxMenuItem miMail;
	static JCheckBoxMenuItem miXMLout;
	JMenu menuMode;
	JMenu menuHelp;
	JMenuItem miAbout;
	public static JTextArea textArea;
	public static JTable recordTable;
	public static DefaultTableModel tmodel;


	/**
	 * Turned on by the -tag switch; when true, the constructor fills the table from the tag list
	 * at startup.
	 */
	static boolean tagmenteMode;

	public static void main(String[] args) throws Exception {
		boolean mailMode = false;
		boolean xmlMode = false;
		tagmenteMode = false;
		// Scans the arguments from last to first. Order does not matter, since each switch only
		// sets a flag, and unknown arguments are ignored. Example: "-xml -tag" sets xmlMode and
		// tagmenteMode to true and leaves mailMode false.
		for (int i = args.length; i > 0; i--) {
			if (args[i - 1].equals("-mail")) {
				mailMode = true;
			}
			if (args[i - 1].equals("-xml")) {
				xmlMode = true;
			}
			if (args[i - 1].equals("-tag")) {
				tagmenteMode = true;
			}
		}
		new CardRegister(mailMode, xmlMode).setVisible(true);
	}

	public static Logger logger;

	public CardRegister(boolean mailMode, boolean xmlMode) throws Exception {
		Encrypt.PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER";

		CardRegister.logger = Logger.getLogger(CardRegister.PROGRAM_NAME);
		CardRegister.logger.info(CardRegister.PROGRAM_NAME + " - プログラム起動");

		this.fComponentsAdjusted = false;
		this.addWindowListener(this);
		// Closing the window does nothing by itself; windowClosing shows QuitDialog instead, so
		// closing the window goes through that dialog.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		Container container = getContentPane();
		
		container.setLayout(new BorderLayout());

		// TITLE
		this.setTitle(CardRegister.PROGRAM_NAME);
		// Published before the rest of the layout is built, so it refers to a frame that is still
		// being assembled until the constructor returns.
		CardRegister.mainFrame = this;

		// アイコン
		URL imgURL = getClass().getResource("/lanmefen/yuu/register/exe16x16.png");
		this.setIconImage(Toolkit.getDefaultToolkit().createImage(imgURL));

		openFlag = false;

		// ファイルメニュー作成
		this.menuFile = new JMenu("ファイル(F)");
		this.menuFile.setMnemonic('F');
		this.menuFile.setFont(new Font("Dialog", Font.PLAIN, 12));

		this.miSetting = new JMenuItem("設定...");
		this.miSetting.addActionListener(this);
		this.miSetting.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuFile.add(this.miSetting);
		// Built once here with the mail settings path and the shared logger; miSetting_Action only
		// shows this same modal instance again.
		CardRegister.settingDialog = new SettingDialog(this, true, "config/sendmail.properties", CardRegister.logger);

		this.miSave = new JMenuItem("登録データの保存(S)");
		this.miSave.addActionListener(this);
		this.miSave.setMnemonic('S');
		this.miSave.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuFile.add(this.miSave);

		this.menuFile.addSeparator();

		this.miExit = new JMenuItem("終了(X)");
		this.miExit.addActionListener(this);
		this.miExit.setMnemonic('X');
		this.miExit.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuFile.add(this.miExit);

		// モードメニュー作成
		this.miMail = new JCheckBoxMenuItem("メール送信", mailMode);
		// The initial check state comes from the -mail switch, and likewise from -xml for the next
		// item. Both can be toggled at run time, and isMail() and isXMLout() read the live state.
		this.miMail.addPropertyChangeListener(this);
		this.miMail.addActionListener(this);
		this.miMail.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.miXMLout = new JCheckBoxMenuItem("XMLファイル出力", xmlMode);
		this.miXMLout.addPropertyChangeListener(this);
		this.miXMLout.addActionListener(this);
		this.miXMLout.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuMode = new JMenu("モード(M)");
		this.menuMode.setMnemonic('M');
		this.menuMode.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuMode.add(CardRegister.miMail);
		this.menuMode.add(CardRegister.miXMLout);

		// ヘルプメニュー作成
		this.miAbout = new JMenuItem("'" + PROGRAM_NAME + "'について...(A)");
		this.miAbout.addActionListener(this);
		this.miAbout.setMnemonic('A');
		this.miAbout.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuHelp = new JMenu("ヘルプ(H)");
		this.menuHelp.setMnemonic('H');
		this.menuHelp.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.menuHelp.add(this.miAbout);

		// メニューバーの作成
		this.mainMenuBar = new JMenuBar();
		this.mainMenuBar.add(this.menuFile);
		this.mainMenuBar.add(this.menuMode);
		this.mainMenuBar.add(this.menuHelp);
		this.getRootPane().setJMenuBar(this.mainMenuBar);

		//テキストエリア
		textArea = new JTextArea(5, 30) {
			// Overridden so every append moves the caret to the end of the document, which keeps
			// the newest log text scrolled into view.
			public void append(String str) {
				super.append(str);
				textArea.setCaretPosition(textArea.getDocument().getLength());
			}
		};
		textArea.setEditable(false);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(500, 100));
		this.add(BorderLayout.NORTH, scrollPane);

		//テーブル
		this.tmodel = new DefaultTableModel(CollectData.columnNames, 0){
			//セルを編集できるようにする
			@Override
			public boolean isCellEditable(int row, int column){
			// Only the address (column 2) and name (column 3) can be edited; the time and card ID
			// stay fixed. The indices follow the order of CollectData.columnNames.
			if(column == 2 || column == 3) return true;
			return false;
			}
	    };
		recordTable = new JTable(this.tmodel);
		// With auto-resize off, the preferred widths below (120+120+240+160 = 640 pixels) are
		// kept, and a horizontal scroll bar appears when the viewport is narrower.
		recordTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumnModel columnModel = recordTable.getColumnModel();
		columnModel.getColumn(0).setPreferredWidth(120);
		columnModel.getColumn(1).setPreferredWidth(120);
		columnModel.getColumn(2).setPreferredWidth(240);
		columnModel.getColumn(3).setPreferredWidth(160);
		
		JScrollPane tablePanel = new JScrollPane(recordTable);
		// Slightly wider than the 640-pixel column total.
		tablePanel.setPreferredSize(new Dimension(644, 240));
		this.add(BorderLayout.CENTER, tablePanel);


		this.openButton = new JToggleButton("実行");
		this.openButton.addActionListener(this);
		this.openButton.setToolTipText("カード読取を開始します");

		JPanel southPanel = new JPanel(new FlowLayout());

		// setSize uses DeviceItem's line size of 200 by 18 pixels. Any exception here is printed
		// and logged as a warning, and startup continues.
		try {
			southPanel.add(openButton);
			southPanel.setSize(DeviceItem.LINE_WIDTH, DeviceItem.LINE_HEIGHT);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warning(e.toString());
		}

		getContentPane().add(BorderLayout.SOUTH, southPanel);

		// pack sizes the frame from the preferred sizes set above. The frame is then centred on
		// screen and shown before the tag list is read.
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(true);
		
        //TagListのロード
		taglistFile = new CsvFile(new File("config/taglist.csv").getAbsolutePath());
		taglistFile.setCharsetName("utf8");
		taglistFile.load();
		
		//TAGメンテナンスモードの場合はTAGリストを表示
		if (tagmenteMode) {
		    // Each tag list record becomes one row, built from its first three fields as ID,
		    // address and name.
		    Iterator<CsvRecord> i = taglistFile.iterator();
	        while(i.hasNext()) {
	        	CsvRecord record = i.next();
	        	String idStr = record.get(0);
	        	String addrStr = record.get(1);
	        	String nameStr = record.get(2);
	        	// The address and name are passed explicitly, so CollectData skips its tag list
	        	// lookup. The time stamp is the current time, not a scan time.
	        	CollectData data = new CollectData(Calendar.getInstance().getTime(), idStr, addrStr, nameStr);
	    		tmodel.addRow(data.getRecordStrs());
	        }
		}
	}

	/**
	 * Calling window.addNotify()
	 */
	public void addNotify() {
		// The size is taken before super.addNotify creates the native peer. Afterwards the frame
		// is grown by the real insets so the content area keeps that size. Example: 500x300 with
		// insets of left 8, right 8, top 30 and bottom 8 becomes 516x338.
		Dimension d = this.getSize();
		super.addNotify();

		if (this.fComponentsAdjusted) {
			return;
		}

		// Adjust components according to the insets
		this.setSize(this.getInsets().left + this.getInsets().right + d.width, this.getInsets().top
				+ this.getInsets().bottom + d.height);

		// Each direct child of the frame is shifted right and down by the left and top insets.
		// This pass runs only once, because fComponentsAdjusted is set afterwards.
		Component[] components = this.getComponents();

		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(this.getInsets().left, this.getInsets().top);
			components[i].setLocation(p);
		}
		this.fComponentsAdjusted = true;
	}

	/**
	 * Worker thread handle used by open() and close(); it is null while stopped.
	 */
	DeviceProcess process = null;


	static {

		//ロガーの設定(UTF-8設定)
		final Logger logger = Logger.getLogger("SampleLogging");
		// Runs when the class is loaded, before main, so logging is configured before the
		// constructor obtains its logger. The properties are read as UTF-8 bytes, and the stream
		// is closed in finally whether or not reading succeeded.
		InputStream inStream = null;
		try{
			//UTF-8 to InputStream conversion
			inStream = new ByteArrayInputStream(
					CardRegister.LOGGING_PROPERTIES_DATA.getBytes("UTF-8"));

			try{
				//Starting the configuration using the input stream
				LogManager.getLogManager().readConfiguration(inStream);
				logger.config("ログ設定: LogManagerを設定しました。");
			}catch(IOException e){
				logger.warning("ログ設定: LogManager設定の際に例外が発生しました。:"+ e.toString());
			}
		}catch(UnsupportedEncodingException e){
			logger.severe("ログ設定: UTF-8エンコーディングがサポートされていません。:" + e.toString());
		}finally{
			try{
				if(inStream != null) inStream.close();  //close it
			}catch(IOException e){
				logger.warning("ログ設定: ログ設定プロパティファイルのストリームクローズ時に例外が発生しました。:"
						+ e.toString());
			}
		}

		// Reset at class load; main sets it again from the arguments.
		CardRegister.tagmenteMode = false;

		// The shared data store starts empty, the device holder is created fresh, and there is no
		// tag list until the constructor loads one.
		CardRegister.dataStore = new Vector<CollectData>();
		CardRegister.device = new DeviceData();
		CardRegister.taglistFile = null;

	} // static init end.


	public static Vector<CollectData> dataStore;

	public static DeviceData device;


	/**
	 * True while the toggle is in its running state. It is flipped only in actionPerformed, after
	 * open() or close() returns.
	 */
	protected boolean openFlag= false;
	protected DeviceProcess deviceProcess = null;
	public static CsvFile taglistFile;


	/////////////////
	//● open(), close()
	/////////////////
	public void open() {
		// A new DeviceProcess is created and started on every call. If creation or start throws,
		// an error dialog is shown, and the caller still sets openFlag to true.
		CardRegister.logger.info(CardRegister.PROGRAM_NAME + ".open()");

		try{
			this.process = new DeviceProcess();
			this.process.start();
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.toString(), "Exception", JOptionPane.ERROR_MESSAGE );
		}

		setVisible(true);
	}

	public void close() {
		CardRegister.logger.info(CardRegister.PROGRAM_NAME + ".close()");


		try{
			// Only a live thread is asked to stop with disable() and then joined. join runs on the
			// event thread, so the window does not respond until the worker has ended.
			if(this.process != null){
				if(this.process.isAlive()){ //リクエスト・スレッドの終了
					this.process.disable();
					try{
						this.process.join();
					}catch(InterruptedException e){
						System.out.println("'TelegramProcess' スレッド終了");
					}
				}
				// Cleared whether or not the thread was alive, so the next open() starts a fresh
				// thread.
				this.process = null;
			}

		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.toString(), "Exception", JOptionPane.ERROR_MESSAGE );
		}
		System.gc();
	}

	/**
	 * Lets other classes ask whether mail sending is currently checked in the Mode menu.
	 */
	public static boolean isMail() {
		return CardRegister.miMail.isSelected();
	}

	public static boolean isXMLout() {
		return CardRegister.miXMLout.isSelected();
	}

	/////////////////
	//● actionPerformed()
	/////////////////
	public void actionPerformed(ActionEvent event) {
		Object object = event.getSource();
		if (object == this.miExit)
			miExit_Action(event);
		else if (object == this.miSetting)
			miSetting_Action(event);
		else if (object == this.miSave)
			miSave_Action(event);
		else if (object == this.miAbout)
			miAbout_Action(event);
		else if (object == this.openButton){
			// The button is disabled while the switch runs and re-enabled afterwards. Its text
			// then names the next action: 停止 while running, 実行 while stopped.
			this.openButton.setText("Requesting....");
			this.openButton.setEnabled(false);
			if(this.openFlag){
				close();
				this.openFlag= false;
				this.openButton.setText("実行");
			}else{
				open();
				this.openFlag= true;
				this.openButton.setText("停止");
			}
			this.openButton.setEnabled(true);
		}
	}

	/////////////////
	//●  miAbout_Action()
	/////////////////
	void miAbout_Action(ActionEvent event) {
		// Show the dialog
		new AboutDialog(this, true).setVisible(true);
	}

	/////////////////
	//● miExit_Action()
	/////////////////
	void miExit_Action(ActionEvent event) {
		// Shows the same QuitDialog as the window close box, so both exit paths behave alike.
		new QuitDialog(this, true).setVisible(true);
		
	}

	/////////////////
	//● miSetting_Action()
	/////////////////
	void miSetting_Action(ActionEvent event) {
		CardRegister.settingDialog.setVisible(true);
	}

	/////////////////
	//● miSave_Action()
	/////////////////
	void miSave_Action(ActionEvent event) {
		new SaveDialog(this, true).setVisible(true);
	}
	
	
	/////////////////
	//● propertyChange()
	/////////////////
	public void propertyChange(PropertyChangeEvent evt) {
		// Property changes of the check boxes are only logged at FINE, which the console handler
		// filters out at INFO.
		CardRegister.logger.fine(CardRegister.PROGRAM_NAME + ".propertyChange()");
	}

	/////////////////
	//● Window Listener Events
	/////////////////

	public void windowActivated(WindowEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	/**
	 * The only window event handled. Together with DO_NOTHING_ON_CLOSE, the frame stays open
	 * unless QuitDialog acts.
	 */
	public void windowClosing(WindowEvent event) {
		new QuitDialog(this, true).setVisible(true);

	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}


}
