// Stand-in for the AVOS Cloud IM SDK (com.avos.avospush), which no registry serves: passes session and group notifications to the app as broadcasts (action, with the target description, the
// notification type and its data).
package com.avos.avospush.push;

import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVOSCloud;

import java.io.Serializable;

public class NotificationDispatcher {

    public static void dispatch(String target, String action, Object data, int type) {
        Context context = AVOSCloud.applicationContext;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("session", target);
        intent.putExtra("type", type);
        if (data instanceof String) {
            intent.putExtra("data", (String) data);
        } else if (data instanceof Serializable) {
            intent.putExtra("data", (Serializable) data);
        }
        context.sendBroadcast(intent);
    }
}
