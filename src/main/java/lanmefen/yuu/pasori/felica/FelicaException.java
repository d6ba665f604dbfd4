/*
 * Checked exception for FeliCa card errors; carries only a message.
 */
package lanmefen.yuu.pasori.felica;

public class FelicaException extends Exception {
	public FelicaException(String msg) {
		super(msg);
	}

}
