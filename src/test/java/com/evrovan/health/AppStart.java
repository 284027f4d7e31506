package com.evrovan.health;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.health.app.IntroductionActivity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.testing.Launcher;
import com.evrovan.health.testing.Waits;
import com.evrovan.stub.StubServer;
import com.taltevel.common.imagecache.ImageWorker;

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
            // The list's pictures arrive in the background, then cross-fade in over 200 ms from
            // their first frame. Wait until no picture on the screen is still loading, draw a frame
            // as the phone's display would, and let the fade run.
            final View decor = main.getWindow().getDecorView();
            Waits.until("the pictures of the list", () -> !loading(decor));
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            final long faded = SystemClock.uptimeMillis() + 300;
            Waits.until("the pictures to fade in", () -> SystemClock.uptimeMillis() > faded);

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

    /** Whether a shown image view still waits for its picture. */
    private static boolean loading(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof ImageWorker.AsyncDrawable
                && ((ImageWorker.AsyncDrawable) ((ImageView) view).getDrawable()).getTask() != null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
