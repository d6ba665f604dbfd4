package lanmefen.yuu.register;

import lanmefen.yuu.pasori.felica.Felica;
import lanmefen.yuu.pasori.felica.FelicaException;
import lanmefen.yuu.tools.PlaySound;
import lanmefen.yuu.tools.SpeedMail;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Polls the card reader about every 500 ms and handles each newly seen card ID once. The stop flag
 * is static, so it is shared by every instance.
 */
public class DeviceProcess extends Thread {
	/**
	 * ループフラグ。
	 */
	public static volatile boolean doing = true;
	static final byte CTRL_STX = (byte)0xFE;
	static final byte CTRL_ETX = 0x03;
	static final byte CTRL_NAK = 0x15;
	static final byte CTRL_ACK = 0x06;

	public DeviceProcess() throws IOException, UnsupportedAudioFileException, LineUnavailableException{
		init();
	}
	public void run(){
		// Holds the last ID handled. A card left on the reader is recorded once, not on every
		// poll.
		String zenkai = null;
		Felica felica = null;
		try{
			felica = new Felica();
			while (doing){
				try{
					String result = felica.getID((short)0xff);
					if (zenkai == null || !zenkai.equals(result)){
						System.out.println(result);
						command(result);
						zenkai = result;
					}
				} catch (FelicaException e){
					// A failed read (for example, no card) clears the last ID, so the same card
					// counts again after it is removed and presented again.
					zenkai = null;
				}
				// 停止のリクエストがあった場合は停止
				if (!doing) return;
				try{
					// Interrupts are ignored, so the loop ends only through the stop flag.
					sleep(500);
				} catch (InterruptedException e){
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (felica != null){
				felica.close();
				felica = null;
			}
		}
	}
	/**
	 * プロセス停止リクエストを依頼します。<br>
	 * 処理スレッドの次のインターバルで停止します。
	 */
	public void disable(){
		// Takes effect only after the current read and handling finish, up to about 500 ms later.
		doing = false;
	}

	boolean telegram = false;
	PlaySound sound = null;
	/**
	 * 初期化処理。
	 * @throws UnsupportedAudioFileException
	 */
	public void init() throws IOException, UnsupportedAudioFileException, LineUnavailableException{
		doing = true;
		CardRegister.device = new DeviceData(); // init
		// A new player is needed for every card because a Thread can be started only once. Each
		// player opens the sound file on its own.
		sound = new PlaySound();
	}

	/**
	 * カードからの読み込み結果を処理します
	 * @param rcvStr
	 * @throws IOException
	 * @throws UnsupportedAudioFileException
	 */
	void command(String rcvStr) throws IOException, UnsupportedAudioFileException, LineUnavailableException{
		// 音を鳴らす
		sound.start();

		// 結果を表示
		CardRegister.textArea.append(rcvStr + "\n");
		CollectData rec = new CollectData(new Date(), rcvStr, null, null);
		CardRegister.dataStore.add(rec);
		CardRegister.tmodel.addRow(rec.getRecordStrs());

		if (CardRegister.isMail()){
			try{
				StringBuffer contentSbuf = new StringBuffer("○○小学校登下校通知システムからのお知らせ。\n");
				contentSbuf.append("\n");
				String[] recitem = rec.getRecordStrs();
				// 内容
				contentSbuf.append("　日　時:\t" + recitem[0] + "\n");
				contentSbuf.append("　カード:\t" + recitem[1] + "\n");
				contentSbuf.append("　送信先:\t" + recitem[2] + "\n");
				contentSbuf.append("　なまえ:\t" + recitem[3] + "\n");
				//設定オブジェクトを読み込む
				SpeedMail mail = new SpeedMail(CardRegister.settingDialog.getPropertiesFilename());
				// メールの件名をセット
				mail.setSubject(recitem[3] + "ちゃん、登校しました。");
				// 本文をセット
				mail.setContent(contentSbuf.toString());
				// 送信先があったら送信先に変更する。
				if (!recitem[2].equals("")) mail.setTo(recitem[2]);
				// 送信する。別スレッドで実行する。
				FutureTask<Void> task = new FutureTask<Void>(mail) {
					protected void done() {
						try {
							get();
						} catch (Exception e) {
							mailFailed(e);
						}
					}
				};
				// Sending runs off the polling thread so the reader keeps polling. Errors raised
				// while sending are shown when the task is done; errors while preparing the mail
				// reach the catch below.
				new Thread(task).start();
			} catch (Exception e) {
				mailFailed(e);
			}
		}

		if (CardRegister.isXMLout()){
			try{
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
				Document document = docbuilder.newDocument();
				Element root = document.createElement("collect");
				document.appendChild(root);
				Calendar now = Calendar.getInstance();
				root.setAttribute("datetime", new SimpleDateFormat(CollectData.DATETIME_PATTERN).format(now.getTime()));
				// デバイスデータを追加
				Element device = CardRegister.device.getXmlElement(document);
				root.appendChild(device);
				// 地点データを追加
				Element point = rec.getXmlElement(document);
				root.appendChild(point);

				// XMLファイルに保存する
				TransformerFactory tfactory = TransformerFactory.newInstance();
				Transformer transformer = tfactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				// Uses the same time as the datetime attribute, at one-second resolution. A later
				// card read within the same second gets the next free _1, _2 ... so no file is
				// overwritten. The path is relative to the working directory.
				String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(now.getTime());
				File outfile = new File("data_" + stamp + ".xml");
				for (int i = 1; outfile.exists(); i++) outfile = new File("data_" + stamp + "_" + i + ".xml");
				transformer.transform(new DOMSource(document), new StreamResult(outfile));
				CardRegister.logger.info("XMLファイルにして保存しました。");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				CardRegister.logger.warning("XMLファイルに保存失敗！ (ParserConfigurationException)");
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
				CardRegister.logger.warning("XMLファイルに保存失敗！ (TransformerConfigurationException)");
			} catch (TransformerException e) {
				e.printStackTrace();
				CardRegister.logger.warning("XMLファイルに保存失敗！ (TransformerException)");
			}
		}

		// 次のためにリストをクリアする
		CardRegister.dataStore = new Vector<CollectData>();

		// 処理が完了されたのでまた初期化を行う(じゃないと動かない)
		init();
	}

	/**
	 * メール送信の失敗を知らせます。準備中の失敗にも、送信中の失敗にも使います。
	 */
	static void mailFailed(Exception e) {
		e.printStackTrace();
		CardRegister.logger.warning("メール送信に失敗しました。");
		JOptionPane.showMessageDialog(CardRegister.mainFrame,
				"メール送信を送信できませんでした。",
				"エラー",
				JOptionPane.ERROR_MESSAGE);
	}
}
