/*
 * Checks that EmojiUtils.replaceEmoji returns the comment text with its characters unchanged,
 * laying an image span over each tag it knows and none over a tag it does not.
 */
package com.sohu.cyan.android.sdk.emoji;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.taltevel.common.util.DensityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Comment text: each known [/name] becomes an image span with the picture emoji.txt names; unknown names stay text. */
@RunWith(RobolectricTestRunner.class)
public class EmojiUtilsTest {

    @Test
    public void knownTagsBecomePictures() {
        Context context = RuntimeEnvironment.getApplication();
        String text = "今天[/smile]很好[/nosuch]，明天[/cry]";
        SpannableString shown = EmojiUtils.replaceEmoji(text, context);

        assertEquals(text, shown.toString());
        ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
        // Only two spans are expected because [/nosuch] is unknown; the asserts below rely on
        // getSpans returning them in text order.
        assertEquals(2, spans.length);
        assertEquals(text.indexOf("[/smile]"), shown.getSpanStart(spans[0]));
        assertEquals(text.indexOf("[/smile]") + "[/smile]".length(), shown.getSpanEnd(spans[0]));
        assertEquals(text.indexOf("[/cry]"), shown.getSpanStart(spans[1]));
        // The [/cry] tag closes the string, so its span must end at the full text length.
        assertEquals(text.length(), shown.getSpanEnd(spans[1]));
        // The picture's width must equal 50 dp converted to pixels for the test's display density.
        assertEquals(DensityUtils.dpToPx(context, 50), spans[0].getDrawable().getIntrinsicWidth());
        assertEquals(10, EmojiUtils.emojis.size());
    }
}
