/*
 * Exercises push inside Robolectric. PushController.init registers the app and uploads the channel
 * tag once per version, delivered messages reach PushReceiveService, and the settings switch turns
 * delivery off and on. Each push step leaves a started service on the application's shadow.
 * runStartedService finds the PushReceiveService start among them and runs it by hand, after which
 * the activity it started is read from the shadow.
 */
package com.evrovan.health.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.setting.SettingActivity;
import com.evrovan.health.testing.Waits;
import com.evrovan.health.utils.AppUtils;
import com.evrovan.udp.push.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push stand-in registers the app, delivers messages to PushReceiveService; the settings switch turns push off and on. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The host runs the service the push stand-in started; returns the intent it got. */
    private Intent runStartedService(Application app) {
        // Started services are popped in order, and any that are not PushReceiveService are
        // dropped. A null means no such service was started, which fails the assertion.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!PushReceiveService.class.getName().equals(intent.getComponent().getClassName()));
        // A fresh service instance is built for each intent; startCommand passes flags 0 and start
        // id 1.
        Robolectric.buildService(PushReceiveService.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs whatever the service posted, such as starting an activity,
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void registerReceiveAndSwitch() {
        final Application app = RuntimeEnvironment.getApplication();
        // The key includes the version code and channel name, so the once-per-version upload is
        // remembered separately for each version and channel.
        final String uploadKey = "pref_push_upload_app_channel_" + HealthApplication.versionCode + "_"
                + AppUtils.getChannelName(app);
        // Read before init, this is the baseline: exactly one more upload is expected after the
        // first init, and still only one more after the second.
        int uploads = a_2.tagUploads();

        // as MainActivity does after start: register, then upload the channel tag once per version
        PushController.init(app);
        Waits.until("channel tag upload", () -> AppPrefs.getInstance().getBoolean(uploadKey, false));
        assertEquals(uploads + 1, a_2.tagUploads());
        assertTrue(a_2.tags().contains(AppUtils.getChannelName(app)));
        Intent bind = runStartedService(app);
        // The client id carried by the started service's intent must equal what PushController
        // reports, and it must not be empty.
        assertEquals(bind.getStringExtra("clientid"), PushController.getPushServiceClientId(app));
        assertFalse(PushController.getPushServiceClientId(app).isEmpty());

        // A second init must not upload again, because the preference written by the first upload
        // is already set.
        PushController.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(app);
        // The condition is already true; the call is made only for the settling the label names,
        // before the count is checked.
        Waits.until("idle pools", () -> true);
        assertEquals(uploads + 1, a_2.tagUploads());

        // a pass-through message with action 1 opens its URL
        String messageId = a_2.deliverMessage(app, "{\"action\":1,\"url\":\"http://www.example/event\",\"back_action\":1}");
        runStartedService(app);
        assertTrue(a_2.acknowledged().contains(messageId));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadCommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example/event", web.getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));
        // back_action 1 in the message becomes back_to_activity_type 1 on the web page's intent.
        assertEquals(1, web.getIntExtra("back_to_activity_type", 0));

        // a tapped notification with action 3 opens the article
        assertTrue(a_2.clickMessage(app, "养生", "春季养肝", "{\"action\":3,\"title\":\"春季养肝正当时\",\"link\":\"http://mp.example/s?id=101\"}"));
        runStartedService(app);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), article.getComponent().getClassName());
        assertNotNull(article.getSerializableExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY));

        // the settings switch closes and opens push
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each click toggles the checkbox. The looper is idled so the preference write and
        // whatever the switch posts happen before the checks.
        settings.findViewById(R.id.setting_auto_notify_cb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.getInstance().isFlagIsAllowPushMsg());
        // The test expects no message id while push is off, and one once push is back on.
        assertNull(a_2.deliverMessage(app, "{\"action\":1,\"url\":\"http://www.example/off\"}"));
        settings.findViewById(R.id.setting_auto_notify_cb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPrefs.getInstance().isFlagIsAllowPushMsg());
        assertNotNull(a_2.deliverMessage(app, "{\"action\":1,\"url\":\"http://www.example/on\"}"));
    }
}
