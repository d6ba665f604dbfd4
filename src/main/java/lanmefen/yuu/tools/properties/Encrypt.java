package lanmefen.yuu.tools.properties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in settings files: AES with a key derived from PASSWORD_KEY,
 * stored as Base64 text. An empty password stays empty.
 */
public class Encrypt {
	public static String PASSWORD_KEY = null;

	static Cipher cipher(int mode) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSWORD_KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	public static String encrypt(String text) throws GeneralSecurityException {
		if (text.isEmpty()) return text;
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) throws GeneralSecurityException {
		if (text.isEmpty()) return text;
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
