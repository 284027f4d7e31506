/*
 * Covers two share screens directly: ShareGetSkillDialog shown over a SettingActivity, and a
 * SinaWeiboHandlerActivity subclass declared here so it can be built as an activity. The second
 * test registers a PlatformActionListener on the platform ShareSDK returns for "weibo" and starts
 * the subclass. It then waits for an intent that starts the same screen again and hands that
 * intent back as a new intent. The listener's recorded callbacks show how the answer was reported.
 */
package com.evrovan.health.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.health.setting.SettingActivity;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformActionListener;
import com.evrovan.health.share.core.ShareSDK;
import com.evrovan.health.share.core.SinaWeiboHandlerActivity;
import com.evrovan.health.testing.ProfileTab;
import com.evrovan.health.testing.Waits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The share screens that no job opens yet: the share-skill dialog and the Weibo share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {

    /** The Weibo share screen as an app screen would extend it. */
    public static class WeiboShareActivity extends SinaWeiboHandlerActivity {
    }

    @Test
    public void skillDialogShowsAgainAfterTheBackKey() {
        // Any set-up activity can host the dialog; SettingActivity serves only as a host.
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShareGetSkillDialog.show(activity, "微信", null);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        first.onBackPressed();
        // Idling after the back key lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        ShareGetSkillDialog.show(activity, "微信", null);
        // A second show after the dismissal must build a new dialog that shows, rather than
        // reusing the dismissed one.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void weiboAnswerToTheRunningScreenIsReported() {
        // The client package is reported installed so the share goes through the client screen and
        // its answer.
        ProfileTab.install("com.sina.weibo");
        // Each callback appends one word, so the final list shows both which callbacks ran and how
        // many times.
        final List<String> outcomes = new ArrayList<String>();
        Platform weibo = ShareSDK.getPlatform("weibo");
        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onSelected(Platform platform, int action) {
            }

            @Override
            public void onCancel(Platform platform, int action) {
                outcomes.add("cancel");
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                outcomes.add("complete");
            }

            @Override
            public void onError(Platform platform, int action, int errorCode, String errMsg) {
                outcomes.add("error " + errMsg);
            }

            @Override
            public void onException(Platform platform, int action, Throwable e) {
                outcomes.add("exception " + e);
            }
        });
        // The text extra is the content handed to the share screen.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WeiboShareActivity.class).putExtra("text", "多喝水");
        ActivityController<WeiboShareActivity> screen = Robolectric.buildActivity(WeiboShareActivity.class, start).setup();

        // the client answers by starting the screen again: the new intent carries the result
        final Intent[] answer = new Intent[1];
        // Each poll idles the looper and then takes one started intent, stopping only at an intent
        // whose component is the share screen itself; other started intents are skipped.
        Waits.until("the client's answer", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            answer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return answer[0] != null && WeiboShareActivity.class.getName().equals(answer[0].getComponent().getClassName());
        });
        screen.newIntent(answer[0]);
        // Exactly one complete callback is expected, with no cancel, error or exception.
        assertEquals("[complete]", outcomes.toString());
        // The screen must be finishing once it has reported the answer.
        assertTrue(screen.get().isFinishing());
    }
}
