/*
 * Stand-in for the FeliCa card presented on a PaSoRi reader: a virtual card for the virtual
 * reader of vsmartcard-vpcd (pcscd), which waits on localhost:35963.
 *
 * Run as "java stubs/VirtualCard.java". Each line of standard input holding a hex IDm puts that
 * card on the reader, replacing the one there; an empty line takes the card off; the end of the
 * input takes it off and exits.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard {
	/** ATR of a FeliCa card as a PC/SC reader reports it. */
	static final byte[] ATR = HexFormat.of().parseHex("3B8F8001804F0CA00000030611003B0000000042");
	static final byte[] GET_DATA = HexFormat.of().parseHex("FFCA000000");

	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Socket card = null;
		String line;
		while ((line = in.readLine()) != null) {
			if (card != null) card.close();
			card = null;
			line = line.trim();
			if (line.isEmpty()) continue;
			byte[] idm = HexFormat.of().parseHex(line);
			try {
				card = new Socket("localhost", 35963);
			} catch (IOException e) {
				System.err.println("vpcd に接続できません: " + e);
				continue;
			}
			Socket socket = card;
			new Thread(() -> serve(socket, idm)).start();
		}
		if (card != null) card.close();
	}

	/** Answers vpcd: each message has a two-byte big-endian length; one byte is a control. */
	static void serve(Socket socket, byte[] idm) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				byte[] answer;
				if (message.length == 1) {
					// 0 power off, 1 power on, 2 reset: no answer. 4: the ATR.
					if (message[0] != 4) continue;
					answer = ATR;
				} else if (Arrays.equals(message, GET_DATA)) {
					answer = Arrays.copyOf(idm, idm.length + 2);
					answer[idm.length] = (byte) 0x90;
				} else {
					answer = new byte[] {0x6D, 0x00};
				}
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// The card was taken off.
		}
	}
}
