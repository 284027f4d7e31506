/*
 * Hashes text into a stable lowercase hex string.
 */
package com.taltevel.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash 与 md5 是同一个算法：UTF-8 字节的 MD5，32 位小写十六进制。
 * 文章表 (ArticleDao) 和离线缓存 (ArticleStoreImpl) 都用它按网址找行，所以结果必须稳定。
 */
public class HashUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encoding explicitly as UTF-8 keeps the hash independent of the platform's default
            // charset.
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // Masking after the shift removes the sign extension of negative bytes: byte 0xA5
                // (-91) gives a high nibble of 10 ('a') and a low nibble of 5.
                out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // 每个 Java 平台都必须提供 MD5
            throw new IllegalStateException(e);
        }
    }

    public static String hash(String text) {
        return md5(text);
    }
}
