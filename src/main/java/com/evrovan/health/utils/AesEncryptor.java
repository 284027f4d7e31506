package com.evrovan.health.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies for the server, which decrypts them with the same setting. The key is
 * the setting "key" (16 ASCII characters) of aes.properties, shipped next to this class and read
 * with AesEncryptor.class.getResourceAsStream("aes.properties"). The cipher is
 * AES/ECB/PKCS5Padding over the UTF-8 bytes of the text, and the result is lowercase hex, so it is
 * printable and safe inside a form body ("req=" + ciphertext is posted without URL-encoding).
 */
public class AesEncryptor {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final SecretKeySpec key;

    private static class Holder {
        private static final AesEncryptor INSTANCE = new AesEncryptor();
    }

    public static AesEncryptor getInstance() {
        return Holder.INSTANCE;
    }

    private AesEncryptor() {
        Properties settings = new Properties();
        try {
            InputStream in = AesEncryptor.class.getResourceAsStream("aes.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            key = new SecretKeySpec(settings.getProperty("key").getBytes("US-ASCII"), "AES");
        } catch (IOException e) {
            throw new IllegalStateException("aes.properties unreadable", e);
        }
    }

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        char[] hex = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            hex[i * 2] = HEX[(encrypted[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX[encrypted[i] & 0x0f];
        }
        return new String(hex);
    }
}
