package lanmefen.yuu.tools;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class PlaySound extends Thread {
	static final String WAVE = "lib/belltree.aiff";
	private static final int EXTERNAL_BUFFER_SIZE  = 128000;
	public static void main(String[] args){
		try{
			for(int i = 0; i < 5; i++){
				// A Thread starts only once: a new player for each play.
				new PlaySound().start();
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// Don't care, play next sound.
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Each instance opens its own stream, so a new player does not take the sound from one that
	 * still plays. The playback reads it to the end and closes it.
	 */
	private AudioInputStream audioInputStream  = null;
	private AudioFormat audioFormat            = null;
	public PlaySound() throws IOException, UnsupportedAudioFileException, LineUnavailableException{
		if (WAVE != null) {
			File soundFile = new File(WAVE);
			audioInputStream = AudioSystem.getAudioInputStream(soundFile);
			audioFormat = audioInputStream.getFormat();
		}
	}

	public void run(){
		if (WAVE == null) {
			Toolkit.getDefaultToolkit().beep();
		} else {

			try {
				DataLine.Info info              	= new DataLine.Info(SourceDataLine.class, audioFormat);
				SourceDataLine line             	= (SourceDataLine) AudioSystem.getLine(info);
				line.open(audioFormat);
				line.start();

				int nBytesRead = 0;
				byte[] abData = new byte[EXTERNAL_BUFFER_SIZE];

				// Stops at end of stream (-1). A read of zero bytes writes nothing and the loop
				// continues.
				while (nBytesRead != -1) {
					nBytesRead = audioInputStream.read(abData, 0, abData.length);
					if (nBytesRead >= 0)
					line.write(abData, 0, nBytesRead);
				}

				// Drain before closing so buffered audio finishes playing instead of being cut
				// off.
				line.drain();
				line.close();
				audioInputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
