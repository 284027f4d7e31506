// Stand-in for the push SDK (obfuscated com.evrovan.udp.push.a_2), which no registry serves. Registration gives the
// app a client id (kept for the install) and hands it to the app's push service with the bind action, as the push
// service does; tags are uploaded for a registered client; acknowledged messages are recorded. deliverMessage and
// clickMessage hand a message to the app's push service the way the push service does, while push is on.
package com.evrovan.udp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.evrovan.udp.httprequest.a.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class a_2 {

    static final String ACTION_BIND = "com.evrovan.pushservice.action.bind.RECEIVE";
    static final String ACTION_MESSAGE = "com.evrovan.pushservice.action.message.RECEIVE";
    static final String ACTION_CLICK = "com.evrovan.pushservice.action.message.CLICK";
    private static final String PREFS = "push_sdk";
    private static final String KEY_CLIENT_ID = "client_id";

    private static volatile Context appContext;
    private static volatile String channel;
    private static volatile String clientId;
    private static volatile boolean serviceOn = true;
    private static volatile boolean messagesOn = true;
    private static volatile boolean appActive = true;
    private static final List<String> TAGS = new ArrayList<String>();
    private static final List<String> ACKNOWLEDGED = new ArrayList<String>();
    private static int tagUploads;

    /** Initialises the SDK for the app's channel. */
    public static void a(Context context, String channel) {
        appContext = context.getApplicationContext();
        a_2.channel = channel;
    }

    /** Registers the app; the client id goes to the app's push service. */
    public static void b(Context context) {
        appContext = context.getApplicationContext();
        appActive = true;
        if (!serviceOn) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, id).commit();
        }
        clientId = id;
        Intent bind = new Intent(ACTION_BIND);
        bind.putExtra("clientid", id);
        toPushReceiver(context, bind);
    }

    /** The app went to the background. */
    public static void c(Context context) {
        appActive = false;
    }

    /** Turns showing messages on or off. */
    public static void a(Context context, boolean on) {
        messagesOn = on;
    }

    /** Turns the push service on or off. */
    public static void b(Context context, boolean on) {
        serviceOn = on;
        if (on && clientId == null) {
            b(context);
        }
    }

    /** Uploads the client's tags; answers 200 when they are stored, 401 when the client is not registered. */
    public static void a(String[] tags, boolean replace, b_2 callback) {
        if (clientId == null) {
            callback.a(401, "client is not registered");
            return;
        }
        synchronized (TAGS) {
            if (replace) {
                TAGS.clear();
            }
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag) && !TAGS.contains(tag)) {
                    TAGS.add(tag);
                }
            }
            tagUploads++;
        }
        callback.a(200, "OK");
    }

    /** The client's tags stored so far. */
    public static List<String> tags() {
        synchronized (TAGS) {
            return new ArrayList<String>(TAGS);
        }
    }

    /** How many tag uploads were stored. */
    public static int tagUploads() {
        synchronized (TAGS) {
            return tagUploads;
        }
    }

    /** Acknowledges a received message. */
    public static void a(Context context, String appId, String messageId) {
        synchronized (ACKNOWLEDGED) {
            ACKNOWLEDGED.add(messageId);
        }
    }

    /** Ids of the messages acknowledged so far, in order. */
    public static List<String> acknowledged() {
        synchronized (ACKNOWLEDGED) {
            return new ArrayList<String>(ACKNOWLEDGED);
        }
    }

    /** Delivers a pass-through message to the app's push service; returns its message id, or null when push is off. */
    public static String deliverMessage(Context context, String payload) {
        if (!serviceOn || clientId == null) {
            return null;
        }
        String messageId = UUID.randomUUID().toString();
        Intent message = new Intent(ACTION_MESSAGE);
        message.putExtra("app_id", context.getPackageName());
        message.putExtra("message_id", messageId);
        message.putExtra("payload", payload);
        toPushReceiver(context, message);
        return messageId;
    }

    /** The user taps a shown notification; returns false when messages are not shown. */
    public static boolean clickMessage(Context context, String title, String text, String payload) {
        if (!serviceOn || !messagesOn || clientId == null) {
            return false;
        }
        Intent click = new Intent(ACTION_CLICK);
        click.putExtra("title", title);
        click.putExtra("text", text);
        click.putExtra("payload", payload);
        toPushReceiver(context, click);
        return true;
    }

    /** Starts the app's service that declares the intent's action. */
    private static void toPushReceiver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()) {
            ResolveInfo info = services.get(0);
            intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
        context.startService(intent);
    }
}
