// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: small helpers of the SDK.
package com.avos.avoscloud;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AVUtils {
    private static final AtomicInteger REQUEST_ID = new AtomicInteger(0);

    public static boolean isBlankString(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static void ensureElementsNotNull(List<String> list, String message) {
        if (list == null) {
            throw new NullPointerException(message);
        }
        for (String s : list) {
            if (s == null) {
                throw new NullPointerException(message);
            }
        }
    }

    public static String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    public static int nextRequestId() {
        return REQUEST_ID.incrementAndGet();
    }

    /** The MD5 hex of a description, used as a storage key. */
    public static String toStorageKey(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
