package com.evrovan.health;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.app.IntroductionActivity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test: its name keeps it out of plain `mvn test`):
 * `mvn -B test -Dtest=AppStart`. It starts the server stand-in, launches the app as the phone
 * does (HealthApplication from the manifest, then the launcher's SplashActivity), goes through the
 * introduction like a user, waits on MainActivity until the news tab shows articles, prints the
 * texts on the screen and saves the screen as a PNG (-Dstart.png, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Activity activity = Launcher.launch();
            System.out.println("== started " + activity.getClass().getSimpleName());
            while (!(activity instanceof MainActivity)) {
                if (activity instanceof IntroductionActivity) {
                    ViewPager pager = (ViewPager) activity.findViewById(R.id.pagger);
                    while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                        Launcher.swipeLeft(pager);
                    }
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        View button = pager.getChildAt(i).findViewById(R.id.btn_experience);
                        if (button.isShown()) {
                            System.out.println("== " + activity.getClass().getSimpleName() + ": " + Launcher.visibleTexts(activity));
                            button.performClick();
                        }
                    }
                }
                activity = Launcher.followStarted();
                System.out.println("== started " + activity.getClass().getSimpleName());
            }
            final Activity main = activity;
            final List<String> titles = new ArrayList<>();
            for (Object article : StubServer.data().getJSONArray("articles")) {
                titles.add(((JSONObject) article).getString("title"));
            }
            Waits.until("the news tab's articles", () -> !Collections.disjoint(Launcher.visibleTexts(main), titles));
            // A second more for the pictures of the list to arrive.
            final long settled = System.currentTimeMillis() + 1000;
            Waits.until("the screen to settle", () -> System.currentTimeMillis() > settled);

            List<String> texts = Launcher.visibleTexts(main);
            System.out.println("== " + main.getClass().getSimpleName() + " shows:");
            for (String text : texts) {
                System.out.println("  " + text);
            }
            File png = Launcher.savePng(main, new File(System.getProperty("start.png", "target/start-screen.png")));
            System.out.println("== screen saved to " + png.getAbsolutePath());
        } finally {
            StubServer.stop();
        }
    }
}
