/*
 * Decrypts asset data with AES. decryptStream drains a stream through readStreamBytes, which
 * buffers the bytes, closes the stream and passes them to decryptBytes; the plaintext comes back
 * wrapped in a new in-memory stream. decryptBytes builds the key and calls aesDecrypt, which
 * decrypts the whole buffer in one doFinal call. Read and cipher failures are printed or logged
 * and become a null result instead of a thrown exception.
 */
package com.sybedor.core.vehicle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import logging.AppLog;

public abstract class AssetDecryptor {

    /**
     * Returns null when reading or decrypting fails, so callers must check before reading.
     */
    public static InputStream decryptStream(InputStream is) {
        byte[] buffer = readStreamBytes(is);
        return buffer == null ? null : new ByteArrayInputStream(buffer);
    }

    public static byte[] decryptBytes(byte[] encrypted) {
        if (encrypted != null) {
            try {
                byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                byte[] normKeyBytes = new byte[32];
                // Ten bytes starting at offset 2 fill the front of a 32-byte array, so
                // SecretKeySpec gets a 256-bit AES key; the other 22 positions keep their default
                // values.
                System.arraycopy(keyBytes, 2, normKeyBytes, 0, 10);
                return aesDecrypt(normKeyBytes, encrypted);
            } catch (IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException exc) {
                exc.printStackTrace();
            }
        }
        return null;
    }

    private static byte[] aesDecrypt(byte[] key, byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // 2 is Cipher.DECRYPT_MODE. ECB with PKCS5 padding takes no IV, so the input length must
        // be a multiple of 16 bytes or doFinal throws IllegalBlockSizeException, and a wrong key
        // usually ends in BadPaddingException.
        cipher.init(2, secretKeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Reads the whole stream into memory before decrypting, and closes is. Returns null when
     * reading or decrypting fails.
     */
    private static byte[] readStreamBytes(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            result = decryptBytes(baos.toByteArray());
        } catch (IOException exc) {
            exc.printStackTrace();
            AppLog.getInstance().error("Error open asset: " + exc.getMessage());
            result = null;
        } finally {
            // Closing runs whether or not reading succeeded; a close failure is only logged, and
            // the result already computed is still returned.
            try {
                is.close();
                baos.close();
            } catch (IOException exc) {
                exc.printStackTrace();
                AppLog.getInstance().error("Error closing buffer: " + exc.getMessage());
            }
        }
        return result;
    }
}
