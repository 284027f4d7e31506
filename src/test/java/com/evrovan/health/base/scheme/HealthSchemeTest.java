/*
 * Checks the deep-link entry point. Each link is first resolved through the package manager to
 * HealthScheme, then run through its lifecycle, and the one intent it started is inspected for its
 * target screen and extras. Channels and a course are saved to their DAOs before the links that
 * name them, because those ids are looked up locally. Unusable types, unknown channel ids and type
 * 0 all lead to MainActivity with no channel extra.
 */
package com.evrovan.health.base.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evrovan.health.app.CourseChapterListActivity;
import com.evrovan.health.app.MainActivity;
import com.evrovan.health.read.activity.DetailPreViewActivity;
import com.evrovan.health.read.activity.ReadChannelActivity;
import com.evrovan.health.read.activity.ReadCommonWebActivity;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.cache.ChannelDao;
import com.evrovan.health.read.cache.CourseDao;
import com.evrovan.health.read.entity.ChannelEntity;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.read.entity.NewsEntity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links from outside (host sogouhealthbook_open) reach HealthScheme, which opens the screen SchemeFactory maps. */
@RunWith(RobolectricTestRunner.class)
public class HealthSchemeTest {

    /** Android hands the link to HealthScheme; returns the screen it started. */
    private Intent open(String query) {
        // The query is appended unencoded, so callers must Uri.encode any JSON or URL value they
        // put in it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("healthbook://sogouhealthbook_open?" + query));
        // Resolving the intent first proves that the manifest routes this scheme and host to
        // HealthScheme. Building the activity directly below would pass even if no filter matched.
        assertEquals(HealthScheme.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // setup() runs create, start and resume, so everything HealthScheme does in those
        // callbacks has happened before the checks.
        HealthScheme scheme = Robolectric.buildActivity(HealthScheme.class, link).setup().get();
        // The entry screen is expected to finish itself after forwarding; only then is the started
        // intent read.
        assertTrue(scheme.isFinishing());
        // getNextStartedActivity pops the oldest recorded start, so each call sees the start its
        // own link caused. If nothing was started it returns null, and the caller's getComponent
        // then throws.
        return shadowOf(scheme).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        // Both channels must be stored before the links run. Ids 10 and 15 are found in
        // ChannelDao, while 999 in the fallback loop is absent on purpose.
        ArrayList<ChannelEntity> channels = new ArrayList<ChannelEntity>();
        channels.add(new ChannelEntity(10, 0, "养生", 1, 1, "news", -1, 1, "生活", "128400", 0));
        channels.add(new ChannelEntity(15, 0, "疾病", 0, 1, "news", -1, 3, "医疗", "85500", 1));
        ChannelDao.saveAll(channels);

        Intent main = open("type=4&backtype=0&channelid=10");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The extra is the whole serialized ChannelEntity, so the stored row with id 10 is what
        // MainActivity receives.
        assertEquals(10, ((ChannelEntity) main.getSerializableExtra(MainActivity.JUMP_MAINACTIVITY_CHANNEL)).getChannelId());

        // Uri.encode turns the quotes, braces and the link's own '?' and '=' into percent escapes,
        // so the JSON reaches HealthScheme as one query value.
        Intent article = open("type=1&backtype=0&result=" + Uri.encode(
                "{\"title\":\"春季养肝正当时\",\"type\":1,\"link\":\"http://mp.example/s?id=101\"}"));
        assertEquals(ReadDetailActivity.class.getName(), article.getComponent().getClassName());
        NewsEntity news = (NewsEntity) article.getSerializableExtra(ReadDetailActivity.INTENT_KEY_NEWSENTITY);
        // The link inside the result JSON must reach the detail screen unchanged inside the
        // serialized NewsEntity.
        assertEquals("http://mp.example/s?id=101", news.toJson().optString("link"));

        // Type 6 carries an image array and a start index; only the target screen is checked here.
        Intent images = open("type=6&backtype=0&result=" + Uri.encode(
                "{\"array\":[\"http://img.example/a.png\",\"http://img.example/b.png\"],\"index\":1}"));
        assertEquals(DetailPreViewActivity.class.getName(), images.getComponent().getClassName());

        Intent channel = open("type=7&backtype=0&channelid=15");
        assertEquals(ReadChannelActivity.class.getName(), channel.getComponent().getClassName());
        // The course is saved after the type 7 open and before the type 8 link, which needs
        // courseid 10 to be stored in CourseDao.
        CourseDao.saveCourses(new ArrayList<CourseEntity>(Collections.singletonList(CourseEntity.PARSER.parse(
                new JSONObject().put("id", 10).put("title", "颈椎保健课")))));
        Intent course = open("type=8&backtype=0&courseid=10");
        assertEquals(CourseChapterListActivity.class.getName(), course.getComponent().getClassName());
        // The id comes from the link, while the title can only come from the stored course row.
        assertEquals(10, course.getIntExtra("intent_course_id", -1));
        assertEquals("颈椎保健课", course.getStringExtra("intent_course_title"));

        // no usable type: Main without a channel
        for (String bad : new String[]{"type=abc", "type=3&backtype=0", "type=4&channelid=999"}) {
            // The three inputs cover a non-numeric type, type 3, and type 4 whose channel id 999
            // is not in ChannelDao; the test expects all three to fall back the same way.
            Intent fallback = open(bad);
            assertEquals(MainActivity.class.getName(), fallback.getComponent().getClassName());
            assertNull(fallback.getSerializableExtra(MainActivity.JUMP_MAINACTIVITY_CHANNEL));
        }
        // type 0: Main without a channel, keeping the link's back type
        assertEquals(1, open("type=0&backtype=1").getIntExtra("back_to_activity_type", 0));

        // a web page with back type 1: leaving it returns to Main
        Intent web = open("type=2&backtype=1&url=" + Uri.encode("http://www.example/page"));
        // Type 2 takes its URL from the encoded url parameter and passes backtype through as
        // back_to_activity_type.
        assertEquals(ReadCommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(1, web.getIntExtra("back_to_activity_type", 0));
        // The web page is run as a real activity so its finish can be observed. finish() is called
        // directly, so the page itself must start MainActivity from its finish path, reading the
        // back type from its own intent.
        ReadCommonWebActivity page = Robolectric.buildActivity(ReadCommonWebActivity.class, web).setup().get();
        page.finish();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
