package info.telsavo.TravelInterpreter.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sounds in the language packs are RC4-encrypted with the key string's UTF-8 bytes.
 */
public class Crypto {

    /**
     * Returns the plain bytes, or null when the key or the data is missing or the cipher fails.
     */
    public static byte[] decrypt(String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
