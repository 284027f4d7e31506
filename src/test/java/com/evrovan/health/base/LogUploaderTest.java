/*
 * Drives real screens, a request through the app's data service and an uncaught exception under
 * Robolectric, then checks their traces in two places. One is the bodies the stub server's stats
 * endpoint received, read by uploaded. The other is the URL-decoded local log file, read by
 * logFile. Every check of background work polls through Waits.until. logFile returns an empty
 * string while the file is absent, so a wait keeps polling instead of failing. Each test starts
 * and resets the stub server and stops it afterwards.
 */
package com.evrovan.health.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.b.a.b_2;
import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.app.SplashActivity;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.read.entity.SearchRecommendEntity;
import com.evrovan.health.setting.SettingActivity;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Sessions, events, requests and crashes go to the log file and the stats stand-in; events reach the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * True when any body received so far contains part. It rescans the whole list on each call, so
     * callers poll it inside Waits.until.
     */
    private static boolean uploaded(String part) {
        for (String body : StubServer.stats()) {
            if (body.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The log of a given type sits in the app's files directory, named by the device id, an
     * underscore and the type. Its text is URL-decoded before callers search it, so they can match
     * plain fragments.
     */
    private static String logFile(Application app, int type) throws Exception {
        File file = new File(app.getFilesDir(), DeviceIdentity.getMid() + "_" + type);
        return file.exists() ? java.net.URLDecoder.decode(FileUtils.readFileToString(file, StandardCharsets.UTF_8), "UTF-8") : "";
    }

    @Test
    public void sessionsRequestsAndEventsAreLoggedAndUploaded() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // a new process has no open sessions (screens of earlier tests in this JVM were never stopped)
        ReflectionHelpers.setStaticField(LogUploader.class, "sessionCount", 0);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // a request through the app's HTTP client is seen by the HTTP monitor
        final List<Object> answer = new ArrayList<Object>();
        Services.getDataService().fetchHotTags(app, new ResultCallback<SearchRecommendEntity>() {
            @Override
            public void onSuccess(SearchRecommendEntity entity) {
                answer.add(entity);
            }

            @Override
            public void onFailure(FailedInfo failure) {
                answer.add(failure);
            }
        });
        Waits.until("hot words", () -> !answer.isEmpty());
        Waits.until("request in the log file", () -> logFile(app, 1).contains("http_success_flag"));
        // The loop overwrites on every match, so the newest record with that name is the one
        // checked.
        b_2.Record request = null;
        for (b_2.Record record : b_2.recorded()) {
            if ("app_interface_info".equals(record.name)) {
                request = record;
            }
        }
        assertEquals("1", request.params.get("http_success_flag"));
        assertTrue(request.params.get("url").contains(".example/"));

        // a screen's session: resume is logged, the end of the session uploads the log to the stats server
        Robolectric.buildActivity(SettingActivity.class).setup().pause().stop();
        // The settings screen is opened and stopped inside the splash screen's lifetime. Splash
        // stops last, before any wait on the upload.
        splash.pause().stop();
        Waits.until("log upload", () -> uploaded("applog=info:app_android_healthapp;"));
        assertTrue(uploaded("log:1;-80;-80;"));
        assertTrue(uploaded("http_success_flag"));
        // Either outcome passes: the session line may already have gone out with an upload or
        // still sit in the log file.
        Waits.until("session length", () -> uploaded("log:1;-50;") || logFile(app, 1).contains("log:1;-50;"));

        // analytics: the screen's resume and pause, and its events
        List<String> kinds = new ArrayList<String>();
        // Collects the lifecycle kinds recorded under the settings screen's class name.
        for (b_2.Record record : b_2.recorded()) {
            if (SettingActivity.class.getName().equals(record.name)) {
                kinds.add(record.kind);
            }
        }
        assertTrue(kinds.contains("resume") && kinds.contains("pause"));
        AnalyticsHelper.onEventWithValue("settings_page_font", "size", "2");
        // Read right after the call with no wait, so the event is expected to be recorded during
        // onEventWithValue itself, carrying the channel DeviceIdentity reports.
        b_2.Record last = b_2.recorded().get(b_2.recorded().size() - 1);
        assertEquals("settings_page_font", last.name);
        assertEquals("2", last.params.get("size"));
        assertEquals(DeviceIdentity.getChannel(), last.channel);
    }

    @Test
    public void aCrashIsSavedAndPosted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // the phone would end the process after the crash handler; here the exit is refused
        final List<Integer> exits = new ArrayList<Integer>();
        // checkPermission allows everything, so installing this manager and removing it in the
        // finally block are not refused. Only checkExit changes: it records the status and throws
        // so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception is left uncaught, so uncaught-exception handling runs on this worker
            // before it ends. join returns only after that handling, including its exit attempt,
            // has finished.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("体检数据为空");
            });
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one refused exit shows the crash handling tried to end the process once.
        assertEquals(1, exits.size());
        Waits.until("crash report", () -> uploaded("crashlog=info:app_android_healthapp;"));
        assertTrue(uploaded("java.lang.IllegalStateException: 体检数据为空"));
        // The crash line may reach the type 1 log file after the post, so this is waited for as
        // well.
        Waits.until("crash event", () -> logFile(app, 1).contains("log:1;-100;-1;"));
    }
}
