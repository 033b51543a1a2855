package com.sybedor.miravik.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. FileLogger encrypts each log record with it.
 */
public abstract class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * A new Cipher is made per call, so concurrent callers never share state. The key length
     * picks AES-128, -192 or -256 (16, 24 or 32 bytes); the IV must be 16 bytes. The output is
     * padded to a multiple of 16 bytes, e.g. 20 bytes of data give 32. A missing or empty key or
     * IV (e.g. Log.json could not be read) is reported through the checked exceptions, never as
     * a runtime exception, so FileLogger's catch handles it.
     */
    public static byte[] encrypt(byte[] iv, byte[] key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        if (key == null || key.length == 0) {
            throw new InvalidKeyException("Empty AES key");
        }
        if (iv == null || iv.length == 0) {
            throw new InvalidAlgorithmParameterException("Empty AES IV");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
