/*
 * Exercises the JavaScript bridge that two web screens register, by calling its methods directly
 * from Java rather than from page script. Each test builds the screen with Robolectric, finds its
 * WebView by searching the view tree, and takes the object registered under JSInvoker.API_NAME
 * from the WebView's shadow. Effects are checked where the bridge leaves them: started intents,
 * toasts, dialogs, stored channels and recorded events. For methods given a callback name, the
 * test parses the JSON back out of the javascript: URL the WebView last loaded. A stub server
 * serves the pages and images for the whole class.
 */
package com.evrovan.health.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrovan.health.R;
import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.read.ReadDataManager;
import com.evrovan.health.read.activity.CommentLoginActivity;
import com.evrovan.health.read.activity.DetailPreViewActivity;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.search.SearchActivity;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.testing.Waits;
import com.evrovan.health.utils.AesEncryptor;
import com.evrovan.stub.StubServer;
import com.tencent.tauth.Tencent;
import com.b.a.b_2;
import android.support.v4.view.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A page calls the bridge the web screens register as "JSInvoker". */
@RunWith(RobolectricTestRunner.class)
public class JSInvokerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Depth-first search of the view tree; returns the first WebView in child order, or null when
     * the tree has none.
     */
    private static WebView webViewOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSInvoker bridgeOf(WebView webView) {
        // The shadow keeps the objects added with addJavascriptInterface by name; the cast fails
        // if a different type is registered under that name.
        return (JSInvoker) shadowOf(webView).getJavascriptInterface(JSInvoker.API_NAME);
    }

    /** The page's callback as the bridge called it: the JSON passed to callbackId, or null. */
    private static JSONObject callback(WebView webView, String callbackId) throws Exception {
        // Only the last loaded URL is read, so a later load hides an earlier callback. For
        // example, javascript:onSub({"result":1}) with id onSub has the prefix javascript:onSub(,
        // and the text between that prefix and the final ) is parsed as JSON.
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:" + callbackId + "(";
        return url != null && url.startsWith(prefix) ? new JSONObject(url.substring(prefix.length(), url.length() - 1)) : null;
    }

    private static void install(String packageName) {
        // Registers the package with the shadow package manager so lookups of that name succeed;
        // only the package names are filled in.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started intents in order and give null when none are left.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aWebPageCallsTheBridge() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadCommonWebActivity.class)
                .putExtra(ReadCommonWebActivity.INTENT_KEY_URL, "http://www.example/activity");
        final ReadCommonWebActivity page = Robolectric.buildActivity(ReadCommonWebActivity.class, intent).setup().get();
        final WebView webView = webViewOf(page.getWindow().getDecorView());
        JSInvoker bridge = bridgeOf(webView);

        assertEquals("1", bridge.getVersionCode());
        assertEquals(Build.VERSION.RELEASE, bridge.getSystemInfo());
        assertEquals(DeviceIdentity.getMid(), bridge.getMid());
        assertEquals(AesEncryptor.getInstance().encrypt(DeviceIdentity.getMid()), bridge.getEntryptMid());
        // The encrypted text is checked only for being non-empty and different from the input, not
        // against a fixed value.
        String secret = bridge.getEncryptStr("体重=60");
        assertFalse(secret.isEmpty());
        assertNotEquals("体重=60", secret);
        bridge.showToast("已收藏");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());

        // image list: local URLs of the in-app server turn back into the original ones
        bridge.weixin_openImageList("{\"index\":1,\"array\":[\"http://img.example/a.png\","
                + "\"http://localhost:8082/img?dlrdomain=img.example&dlrpath=%2Fb.png\"]}");
        // Only the started screen's class is checked; the URLs it was given are not inspected.
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(DetailPreViewActivity.class.getName(), preview.getComponent().getClassName());

        // open an article and a URL
        bridge.weixin_openWeixinNews("{\"title\":\"春季养肝正当时\",\"type\":1,\"link\":\"http://mp.example/s?id=101\"}");
        // This helper consumes the intent just as the direct getNextStartedActivity calls around
        // it do, so each check sees the next start.
        assertEquals(ReadDetailActivity.class.getName(), nextStarted(page));
        bridge.weixin_openUrl("http://www.example/next");
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals("http://www.example/next", web.getStringExtra(ReadCommonWebActivity.INTENT_KEY_URL));
        bridge.openSearchPage("高血压");
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("高血压", search.getStringExtra("search_word"));

        // subscribe a keyword, and ask whether it is subscribed
        ArrayList<ChannelEntity> channels = new ArrayList<ChannelEntity>();
        channels.add(new ChannelEntity(1, 0, "头条", 1, 0, "news", -1, 0, "", "0", 0));
        channels.add(new ChannelEntity(15, 0, "疾病", 0, 1, "news", -1, 3, "医疗", "85500", 1));
        ChannelDao.saveAll(channels);
        // The bridge answers by loading the callback named in the second argument, so the result
        // is read from the WebView's last URL.
        bridge.subscribeKeyWord("{\"id\":15,\"isSubscribe\":1,\"name\":\"疾病\"}", "onSub");
        assertEquals(1, callback(webView, "onSub").getInt("result"));
        // Subscribing also makes channel 15 current in ReadDataManager and marks its data as
        // changed.
        assertEquals(15, ReadDataManager.getInstance().getCurrentIndex());
        assertTrue(ReadDataManager.getInstance().isChanged());
        bridge.isSubscribeKeyWord("{\"id\":\"15\"}", "onIsSub");
        // The expected value is read from ChannelDao, so this checks only that the bridge reports
        // the stored state.
        assertEquals(ChannelDao.getSelectState("15"), callback(webView, "onIsSub").getInt("result"));
        // with 32 channels selected the page cannot subscribe a 33rd
        ArrayList<ChannelEntity> full = new ArrayList<ChannelEntity>();
        // Ids 100 through 131 make 32 channels; channel 14 is saved alongside them, and the
        // subscribe below must return result 0.
        for (int id = 100; id < 132; id++) {
            full.add(new ChannelEntity(id, 0, "频道" + id, 1, 1, "news", -1, 0, "", "0", 0));
        }
        full.add(new ChannelEntity(14, 0, "心理", 0, 1, "news", -1, 3, "医疗", "0", 1));
        ChannelDao.saveAll(full);
        bridge.subscribeKeyWord("{\"id\":14,\"isSubscribe\":1,\"name\":\"心理\"}", "onFull");
        assertEquals(0, callback(webView, "onFull").getInt("result"));

        // platform check, before and after the client is installed
        bridge.checkPlatformValid("qq", "onCheck");
        // isSupport 1 with isValid 0 means the platform is recognised but its client package is
        // not yet installed.
        assertEquals(1, callback(webView, "onCheck").getInt("isSupport"));
        assertEquals(0, callback(webView, "onCheck").getInt("isValid"));
        install("com.tencent.mobileqq");
        bridge.checkPlatformValid("qq", "onCheck");
        // After the package is installed, the same check reports isValid 1.
        assertEquals(1, callback(webView, "onCheck").getInt("isValid"));

        // share sheet, then a platform share whose result goes back to the page
        bridge.openShareDialog("{\"url\":\"http://www.example/activity\",\"title\":\"活动\",\"text\":\"一起来\",\"showCopyLink\":1}", "onSheet");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The static clientAnswer chooses how the next share ends: complete yields result 1 in the
        // callback, cancel yields 3.
        Tencent.clientAnswer = Tencent.ANSWER_COMPLETE;
        bridge.shareToPlatform("{\"platformType\":\"qq\",\"url\":\"http://www.example/activity\",\"title\":\"活动\","
                + "\"text\":\"一起来\",\"imgUrl\":\"http://img.example/share.png\"}", "onShare");
        // The share result arrives later, so the test polls the last loaded URL until the callback
        // appears.
        Waits.until("share result", () -> callback(webView, "onShare") != null);
        assertEquals(1, callback(webView, "onShare").getInt("result"));
        Tencent.clientAnswer = Tencent.ANSWER_CANCEL;
        bridge.shareToPlatform("{\"platformType\":\"qq\",\"url\":\"http://www.example/activity\",\"title\":\"活动\","
                + "\"text\":\"一起来\",\"imgUrl\":\"http://img.example/share.png\"}", "onShare2");
        Waits.until("share cancel", () -> callback(webView, "onShare2") != null);
        assertEquals(3, callback(webView, "onShare2").getInt("result"));
        // Restored to complete so later shares are not left answering with a cancel.
        Tencent.clientAnswer = Tencent.ANSWER_COMPLETE;

        // an image as base64 from the image cache
        final String img = "http://img.example/pic/cover.png?w=40&h=30";
        // The requested width and height match the w and h in the image URL's query.
        bridge.weixin_loadImg("{\"url\":\"" + img + "\",\"width\":40,\"height\":30}", "onImg");
        Waits.until("image callback", () -> callback(webView, "onImg") != null);
        JSONObject loaded = callback(webView, "onImg");
        assertEquals(1, loaded.getInt("status"));
        assertEquals(img, loaded.getString("url"));
        // The base64 result must decode to exactly the bytes a direct fetch of the same URL
        // returns.
        assertArrayEquals(fetch(img), Base64.decode(loaded.getString("result"), Base64.DEFAULT));

        bridge.finishPage();
        // finishPage must finish the hosting activity.
        assertTrue(page.isFinishing());
    }

    @Test
    public void anArticlePageCallsTheBridge() throws Exception {
        // The article is built from the same JSON the other test passes to weixin_openWeixinNews.
        NewsEntity news = NewsEntity.FACTORY.parseNews(new JSONObject(
                "{\"title\":\"春季养肝正当时\",\"type\":1,\"link\":\"http://mp.example/s?id=101\"}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadDetailActivity.class)
                .putExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY, news).putExtra(ReadDetailActivity.INTENT_KEY_FROM, 0);
        ReadDetailActivity detail = Robolectric.buildActivity(ReadDetailActivity.class, intent).setup().get();
        // Idling runs the tasks the activity posted during setup before the WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final WebView webView = webViewOf(detail.getWindow().getDecorView());
        JSInvoker bridge = bridgeOf(webView);

        // comment windows: not signed in yet, so the sign-in screen comes first, carrying what to open after it
        bridge.weixin_openSubmitComment("{\"sid\":\"s101\"}");
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(detail.getString(R.string.comment), login.getStringExtra("title"));
        Thread.sleep(1900); // a second tap within 1.8 s counts as a double tap
        bridge.weixin_replyComment("{\"topicId\":7,\"replyId\":9,\"replyNickname\":\"小明\"}");
        login = shadowOf(detail).getNextStartedActivity();
        // The reply screen's intent carries the reply id as a long extra and a hint built from the
        // nickname.
        assertEquals(9L, login.getLongExtra("replyid", 0L));
        assertEquals(detail.getString(R.string.read_comment_reply_to, "小明"), login.getStringExtra("hint"));

        bridge.weixin_openAllComment("{}");
        shadowOf(Looper.getMainLooper()).idle();
        // Opening all comments moves the detail pager to page 1.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_read_detail)).getCurrentItem());

        // The count is taken first so the assertion reads the first record added by the call.
        int events = b_2.recorded().size();
        bridge.articleUseless();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reading_page_useless", b_2.recorded().get(events).name);

        // a platform share from the article: the result goes back to the page
        install("com.tencent.mobileqq");
        bridge.shareToPlatform("{\"platformType\":\"qq\",\"url\":\"http://mp.example/s?id=101\",\"title\":\"健康\","
                + "\"text\":\"春季养肝正当时\"}", "onShare");
        Waits.until("share result", () -> callback(webView, "onShare") != null);
        assertEquals(1, callback(webView, "onShare").getInt("result"));
    }

    /**
     * Reads the stream to its end into memory. read returns -1 at end of stream and never 0 for a
     * non-empty buffer, so the > 0 test ends the loop only at the end.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
