/*
 * Creates an encrypting Blowfish cipher in CBC mode with PKCS7 padding from the static 32-byte key
 * and a fresh 8-byte IV, returning null if any step throws, and uses it to wrap output streams.
 */
package com.opera.max.util;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BlowfishCipherHelper {
    private static final byte[] key = new byte[32];

    static Cipher createCipher() {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("Blowfish/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(new byte[8]));
        } catch (Exception e) {
            cipher = null;
        }
        return cipher;
    }

    static CipherOutputStream wrapOutputStream(OutputStream outputStream) {
        Cipher cipher = createCipher();
        // Written bytes are encrypted, then Base64-encoded without line wrapping into
        // outputStream; null comes back when no cipher is available.
        return cipher != null ? new CipherOutputStream(new Base64OutputStream(outputStream, Base64.NO_WRAP), cipher) : null;
    }
}
