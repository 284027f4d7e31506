/*
 * Derives and caches identifiers for this install and device. The MID and UID are generated once
 * and persisted in AppPrefs. The IMSI and device id are read from TelephonyManager, the channel
 * comes from manifest metadata, and a hash is taken over the APK signing certificates. Each value
 * is kept in a static field after the first successful lookup. getMid may call getUid while
 * generating, so the first MID request can also create and store the UID. Every lookup goes
 * through HealthApplication.getInstance(), which must be set first.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.health.utils.LocationUtils;
import com.taltevel.common.util.HashUtils;

import java.util.UUID;

/**
 * Device/user identity helpers: MID, UID, IMEI, channel, signature and IMSI.
 */
public class DeviceIdentity {

    /**
     * Static caches for the lazy getters below; null or empty means not looked up yet.
     */
    private static String getMid;
    private static String getUid;
    private static String getImsi;
    private static String deviceId;
    private static String channel;
    private static String sourceChannel;

    /**
     * Looks in memory first, then in preferences, and only then generates a new MID and writes it
     * back. Once stored, the same value is returned across restarts.
     */
    public static String getMid() {
        if(TextUtils.isEmpty(getMid)) {
            getMid = AppPrefs.getInstance().getMid();
            if(TextUtils.isEmpty(getMid)) {
                getMid = generateMid();
                AppPrefs.getInstance().setMid(getMid);
            }
        }
        return getMid;
    }

    public static String getUid() {
        if(TextUtils.isEmpty(getUid)) {
            getUid = AppPrefs.getInstance().getUid();
            if(TextUtils.isEmpty(getUid)) {
                getUid = generateUid();
                AppPrefs.getInstance().setUid(getUid);
            }
        }
        return getUid;
    }

    /**
     * An empty result is cached as "", which isEmpty treats as unset, so a device without a
     * subscriber id queries TelephonyManager again on every call.
     */
    public static String getImsi() {
        if (TextUtils.isEmpty(getImsi)) {
            TelephonyManager manager = (TelephonyManager) HealthApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            getImsi = "";
            if(manager != null) {
                String subscriberId = manager.getSubscriberId();
                getImsi = subscriberId == null ? "" : subscriberId;
            }
        }
        return  getImsi;
    }

    /**
     * Same retry rule as getImsi: an empty device id is looked up again on the next call.
     */
    public static String getDeviceId() {
        if(TextUtils.isEmpty(deviceId)) {
            TelephonyManager manager = (TelephonyManager) HealthApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = "";
            if(manager != null) {
                String id = manager.getDeviceId();
                deviceId = id == null ? "" : id;
            }
        }
        return  deviceId;
    }

    /**
     * Uses a null check rather than isEmpty. An empty channel from readChannelName is therefore
     * cached for good, and only a null result, from a failed package lookup, is retried.
     */
    public static String getChannel() {
        if (channel == null) {
            channel = readChannelName();
        }
        return channel;
    }

    /**
     * 最近一次定位，"经度,纬度"；没有时为空串
     */
    public static String getLastLocation() {
        LocationUtils.CachedLocation location = LocationUtils.getLocation(HealthApplication.getInstance());
        return location != null ? location.getLongitude() + "," + location.getLatitude() : "";
    }

    public static String getSourceChannel() {
        if (sourceChannel == null) {
            sourceChannel = loadSourceChannel();
        }
        return sourceChannel;
    }

    /**
     * Both sides are lower-cased before the comparison, so the hash matches whether HashUtils
     * returns upper- or lower-case characters.
     */
    public static boolean checkSignature() {
        // Compares the hash of the APK signatures with the expected release value
        return "a76bb03db0b3e4f5b3c0165199821dc1".toLowerCase().equals(
                getSignatureHash(HealthApplication.getInstance()).toLowerCase());
    }

    /**
     * Appends the character form of each signing certificate, in the order PackageManager returns
     * them, and hashes the joined string once. Returns null when the package cannot be found.
     */
    public static String getSignatureHash(Context context) {
        PackageManager pm = context.getPackageManager();
        StringBuilder builder = new StringBuilder();
        String appName = context.getPackageName();

        Signature[] ss;
        String result = null;
        try {
            ss = pm.getPackageInfo(appName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature s : ss) {
                builder.append(s.toCharsString());
            }
            result = builder.toString();
            result = HashUtils.hash(result);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The base is the device id, or the current time in milliseconds when there is none. A base of
     * 14 to 16 characters is kept unchanged. Any other base is cut to at most 13 characters and
     * joined to the UID with "|". The result is the first four characters of the hash of the base
     * plus a fixed suffix, followed by the base itself. For example, a 15-digit device id yields a
     * 19-character MID.
     */
    private static String generateMid() {
        String imei = null;

        TelephonyManager tm = (TelephonyManager) HealthApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            imei = tm.getDeviceId();
        }
        if (TextUtils.isEmpty(imei)) {
            imei = System.currentTimeMillis() + "";
        }

        if (imei.length() > 16 || imei.length() < 14) {
            if (imei.length() > 13)
                imei = imei.substring(0, 13);
            // This call can generate and persist the UID as a side effect.
            String uid = getUid();
            imei += "|" + uid;
        }

        String val1 = HashUtils.hash(imei + "sogouapp");
        String val2 = imei;
        return val1.substring(0, 4) + val2;
    }

    /**
     * A random UUID string is always 36 characters, so this keeps its first six hex digits, such
     * as "3f9a1c".
     */
    private static String generateUid() {
        String uid = UUID.randomUUID().toString();
        if (uid.length() > 6)
            uid = uid.substring(0, 6);
        return uid;
    }

    /**
     * Returns null when the package lookup fails and "" when the metadata key is missing or holds
     * another type. An Integer value is returned as its decimal text, and a String value as is.
     */
    private static String readChannelName() {
        String channel = null;

        try {
            ApplicationInfo ai = HealthApplication.getInstance().getPackageManager().getApplicationInfo(HealthApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            Object obj = ai.metaData.get("UMENG_CHANNEL");
            channel = "";
            if (obj != null) {
                if (obj instanceof Integer) {
                    channel = "" + ai.metaData.getInt("UMENG_CHANNEL");
                } else if (obj instanceof String) {
                    channel = "" + ai.metaData.getString("UMENG_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return channel;
    }

    /**
     * The first channel seen is stored under source_channel and returned from then on. An update
     * that changes the manifest channel still reports the originally stored one.
     */
    public static String loadSourceChannel() {
        String source_channel = AppPrefs.getInstance().getString("source_channel", "");
        if (TextUtils.isEmpty(source_channel)) {
            source_channel = getChannel();
            AppPrefs.getInstance().putString("source_channel", source_channel);
        }
        return source_channel;
    }
}
