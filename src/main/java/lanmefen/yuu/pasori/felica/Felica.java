package lanmefen.yuu.pasori.felica;

import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Reads the IDm of the FeliCa card on a PaSoRi reader through PC/SC (javax.smartcardio).
 */
public class Felica {
	/** GET DATA: the card's identifier (IDm for FeliCa). */
	static final CommandAPDU GET_DATA = new CommandAPDU(0xFF, 0xCA, 0x00, 0x00, 256);

	CardTerminals terminals;
	Card card = null;

	public Felica() {
		// No reader is needed yet; getID looks for one on each call.
		this.terminals = TerminalFactory.getDefault().terminals();
	}

	/**
	 * Returns the IDm of the card on the first reader that holds one, as upper-case hex.
	 * @param systemCode not needed by GET DATA; kept as the caller passes it.
	 */
	public String getID(short systemCode) throws FelicaException {
		ResponseAPDU response;
		try {
			if (this.card == null) {
				List<CardTerminal> list = this.terminals.list(CardTerminals.State.CARD_PRESENT);
				if (list.isEmpty()) throw new FelicaException("カードがありません。");
				this.card = list.get(0).connect("*");
			}
			response = this.card.getBasicChannel().transmit(GET_DATA);
		} catch (CardException | IllegalArgumentException e) {
			// The card was taken off (an answer too short for a status word), or PC/SC failed:
			// connect again on the next call.
			close();
			throw new FelicaException(e.toString());
		}
		if (response.getSW() != 0x9000) {
			throw new FelicaException("GET DATA: SW=" + Integer.toHexString(response.getSW()));
		}
		return HexFormat.of().withUpperCase().formatHex(response.getData());
	}

	public void close() {
		if (this.card == null) return;
		try {
			this.card.disconnect(false);
		} catch (CardException e) {
			// The card is gone already.
		}
		this.card = null;
	}
}
