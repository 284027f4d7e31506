/*
 * Launch screen that shows a cached start-page ad image, or moves straight on when no ad file is
 * ready. The ad URL comes from ConfigManager. An image that is not cached yet is downloaded in the
 * background and marked in AppPrefs, so a later launch can show it. From the ad screen, a click
 * opens the configured scheme target, while the skip button or the delayed handler message leads
 * to the introduction or to MainActivity. Each of these paths clears the pending message first.
 */
package com.evrovan.health.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.scheme.HealthScheme;
import com.evrovan.health.base.scheme.SchemeFactory;
import com.evrovan.health.base.scheme.SchemeIntent;
import com.evrovan.health.config.ConfigCallback;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.config.StartPageConfig;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.http.handler.FileResponseHandler;
import com.taltevel.common.util.HashUtils;

import java.io.File;

import org.apache.http.Header;

public class SplashActivity extends BaseActivity {

    private static final int MSG_ID_GOTO_MAIN = 1;
    private static final long RESIDENCE_TIME_AD = 3 * 1000;
    /**
     * Compared against the "from" extra to count shortcut launches, and also passed to
     * HealthScheme when an ad is opened.
     */
    public static final int FROM_SHORTCUT = 0x01;
    public static final String INTENT_KEY_FROM = "from";

    /**
     * Handler on the main thread. It is set to null once navigation begins, so every later use
     * checks for null.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_GOTO_MAIN:
                    gotoMainActivity();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra(INTENT_KEY_FROM, 0) == FROM_SHORTCUT){
            AnalyticsHelper.onEvent("home_icon");
        }
        // The config fetch is deferred by 500 ms, so the ad path read below comes from config that
        // was stored on an earlier run.
        getBaseConfig();

        //细化数据统计策略
        AnalyticsHelper.init(this);

        String adImgPath = getAdImageFilePath();
        // A null or empty path means no ad is shown.
        boolean isHaveAd = !TextUtils.isEmpty(adImgPath);
        if (isHaveAd) {
            setContentView(R.layout.activity_splash_ad);
            ImageView imageView = (ImageView) findViewById(R.id.iv_splash_ad);
            imageView.setImageURI(Uri.fromFile(new File(adImgPath)));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SogouLog.debug("SplashActivity -> StartPageConfig ad img is clicked.");
                    onAdClick();
                    AnalyticsHelper.onEvent("home_lauchpage_advertisement");
                }
            });
            findViewById(R.id.splash_skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SogouLog.debug("SplashActivity -> StartPageConfig skip is clicked.");
                    gotoMainActivity();
                    AnalyticsHelper.onEvent("home_lauchpage_app");
                }
            });
            // Advances automatically after 3000 ms unless a click navigates first and removes this
            // message.
            mHandler.sendEmptyMessageDelayed(MSG_ID_GOTO_MAIN, RESIDENCE_TIME_AD);
            AnalyticsHelper.onEvent("home_lauchpage");
        } else {
            gotoMainActivity();
        }

    }

    private String getAdImageFilePath() {
        SogouLog.debug("SplashActivity -> getAdImageFilePath.");

        StartPageConfig config = ConfigManager.getInstance().getStartPage();

        if (config != null) {
            SogouLog.debug("SplashActivity -> getAdImageFilePath, StartPageConfig : " + config.toString());

            String imgUrl = config.getPicUrl();
            // A start page with no picture URL gives no ad and starts no download.
            if (TextUtils.isEmpty(imgUrl)) return null;

            final String hash = HashUtils.hash(imgUrl);
            // The file name is the hash of the URL plus ".jpg" in the image cache directory, so a
            // new URL gets its own file and its own download flag.
            final String imgFilePath = FileUtils.getImageCacheDir() + hash + ".jpg";

            // The flag is set to true only in onSuccess and reset in onStart and onFailure. A file
            // left by a download that did not succeed is therefore not shown, and a set flag with
            // a deleted file is not shown either.
            boolean isDownloaded = AppPrefs.getInstance().isSplashAdImgDownloaded(hash) && FileUtils.exists(imgFilePath);
            if (isDownloaded) {
                return imgFilePath;
            }

            try {
                File file = new File(imgFilePath);
                // The download runs asynchronously and only affects later launches; this call
                // still returns null, so the current launch skips the ad.
                HttpManager.getSharedClient().download(imgUrl, new FileResponseHandler(file) {

                    @Override
                    public void onStart() {
                        SogouLog.debug("SplashActivity -> downloadAdImage  -> onStart.");
                        AppPrefs.getInstance().setSplashAdImgDownloaded(hash, false);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        SogouLog.debug("SplashActivity -> downloadAdImage  -> onSuccess.");
                        AppPrefs.getInstance().setSplashAdImgDownloaded(hash, true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        SogouLog.debug("SplashActivity -> downloadAdImage  -> onFailure.");
                        AppPrefs.getInstance().setSplashAdImgDownloaded(hash, false);
                    }
                });
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        return null;
    }

    private void onAdClick() {
        String type = "";
        String result = "";

        StartPageConfig config = ConfigManager.getInstance().getStartPage();
        if (config != null) {
            type = config.getType();
            result = config.getResult();
        }
        // Both type and result must be non-empty; otherwise the click behaves like skip.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(result)) {
            SogouLog.debug("SplashActivity -> onAdClick ad type : " + type);
            SogouLog.debug("SplashActivity -> onAdClick ad result : " + result);

            // Cancels the timed message so MainActivity is not also started after the scheme
            // target opens.
            if (mHandler != null ) {
                mHandler.removeMessages(MSG_ID_GOTO_MAIN);
                mHandler = null;
            }
            SogouLog.init();
            // The type string must parse as a decimal integer; it selects the SchemeIntent kind,
            // and the result string is parsed into that intent.
            SchemeIntent schemeIntent = SchemeFactory.create(Integer.parseInt(type));
            schemeIntent.parseString(result);
            HealthScheme.gotoActivity(this, schemeIntent, FROM_SHORTCUT);
            // Disables the transition animation, and finish removes the splash screen from the
            // back stack.
            overridePendingTransition(0, 0);
            finish();

            SogouLog.errorNoTag("Alex gotoWxhlineSchemeFromOutside");
        } else {
            gotoMainActivity();
        }
    }

    private void gotoMainActivity() {
        if (mHandler != null ) {
            mHandler.removeMessages(MSG_ID_GOTO_MAIN);
            mHandler = null;
        }
        Intent intent;
        // The introduction shows only once. The preference defaults to true and is written false
        // before the introduction starts, so every later launch goes to MainActivity.
        if (FeatureFlags.showIntroduction && AppPrefs.getInstance().getBoolean("flag_need_show_introduce_page", true)) {
            AppPrefs.getInstance().putBoolean("flag_need_show_introduce_page", false);
            intent = new Intent(this, IntroductionActivity.class);
        } else {
            // The startup timer is marked only on the path that opens MainActivity.
            StartupTimer.getInstance().markVisible();
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a message still pending when the activity is destroyed before any navigation
        // cleared the handler.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_ID_GOTO_MAIN);
        }
    }

    private void getBaseConfig() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fetches config with id 1, and ConfigCallback handles the response.
                Services.getDataService().fetchConfig(1, new ConfigCallback());
            }
        }, 500);
    }
}
