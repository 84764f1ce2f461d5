/*
 * Encrypts and decrypts strings with AES under a key made from the bytes of the fixed seed
 * constant, carrying the ciphertext as Base64 text; decrypt undoes encrypt when both use the
 * provider's default mode and padding for "AES". Each method returns null instead of throwing when
 * anything fails.
 */
package se.norsaria.fotbollskampen.helpers;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

    private static final String seed = "PLACEHOLDER_KEY!";

    public static String encrypt(String cleartext) {
        String encryptedString = null;
        try {
            // getBytes() uses the platform default charset, and AES accepts the key only if that
            // yields 16, 24 or 32 bytes.
            byte[] rawKey = seed.getBytes();
            SecretKey ks = new SecretKeySpec(rawKey, "AES");

            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, ks);
            byte[] result = c.doFinal(cleartext.getBytes("UTF-8"));
            // Base64.DEFAULT wraps long output with line breaks, which decrypt's matching DEFAULT
            // decode accepts.
            encryptedString = Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    public static String decrypt(String encrypted) {
        String decryptedString = null;
        try {
            byte[] rawKey = seed.getBytes();
            SecretKey ks = new SecretKeySpec(rawKey, "AES");

            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, ks);
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] decrypted = c.doFinal(encryptedBytes);
            decryptedString = new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedString;
    }
}
