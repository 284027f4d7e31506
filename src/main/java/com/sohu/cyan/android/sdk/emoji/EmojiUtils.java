/*
 * Turns [/name] markers in text into image spans. A text asset of path,name lines is loaded into
 * static state: a name-to-path map for lookups, a public emoji list, and the AssetManager that
 * later opens the images. replaceEmoji loads this state when the list is empty, then replaces
 * markers one at a time through recursion. createEmojiSpan relies on an earlier load having set
 * the AssetManager.
 */
package com.sohu.cyan.android.sdk.emoji;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.sohu.cyan.android.sdk.entity.ChatEmoji;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {

    /**
     * Set only by readEmojiLines, so it stays null until the first load and no image can be opened
     * before that.
     */
    private static AssetManager am;
    /**
     * 存放表情名字与表情路径 对应的集合
     */
    private static HashMap<String, String> emojiPathMap = new HashMap<String, String>();
    /**
     * 存放多个表情 的集合
     */
    public static List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();


    /**
     * 将文本中的表情标记替换为对应的图片
     * 
     * @param src_str
     *            原始文本
     * @param context
     *            上下文
     * @return 替换好的文本对象
     */
    public static SpannableString replaceEmoji(String src_str, Context context) {
        if (CollectionUtils.isEmpty(emojis)) {
            loadEmojis(context);
        }
        SpannableString spannableString = new SpannableString(src_str);
        // Group 1 is the name between "[/" and "]", so a full marker is the name length plus 3
        // characters.
        Pattern pattern_image = Pattern.compile("\\[/([^\\]]+)\\]");

        try {
            replaceEmojiSpans(context, spannableString, pattern_image, 0);
        }catch (Exception e){
            // Any failure, such as a missing image asset, stops the scan; spans set before it stay
            // in the returned text.
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * Each call finds the first marker at or after fromIndex whose name has a path, sets its span,
     * starts a fresh matcher from that marker's end, then stops its own loop; unknown names are
     * skipped. For "a[/smile]b" the marker starts at 1, the span covers 1 to 9 (1 + 5 + 3), and
     * the next call begins at 9. A marker that ends the text causes no further call.
     */
    private static void replaceEmojiSpans(Context context, SpannableString spannableString, Pattern pattern_image, int fromIndex) throws Exception{
        Matcher matcher_image = pattern_image.matcher(spannableString);
        while (matcher_image.find()) {
            String key = matcher_image.group(1);

            if (matcher_image.start() < fromIndex) {
                continue;
            }
            String value = emojiPathMap.get(key);
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            if (value == null) {
                continue;
            }
            InputStream is = am.open(value);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            // Each image is scaled to a 50 dp square, whatever its source size.
            bmp = Bitmap.createScaledBitmap(bmp, DensityUtils.dpToPx(context, 50), DensityUtils.dpToPx(context, 50), true);
            ImageSpan imageSpan = new ImageSpan(bmp);
            spannableString.setSpan(imageSpan, matcher_image.start(), matcher_image.start()
                    + key.length() + 3, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

            if((matcher_image.start() + key.length() + 3) < spannableString.length()){
                replaceEmojiSpans(context, spannableString, pattern_image, matcher_image.start() + key.length() + 3);
            }

            break;
        }
    }

    public static void loadEmojis(Context context){
        List<String> list = readEmojiLines(context);
        parseEmojiList(list);
    }

    /**
     * Each line must contain a comma, or the index access throws. A repeated name keeps its last
     * path in the map but adds another list entry, and each call appends, so loading twice
     * duplicates the list.
     */
    private static void parseEmojiList(List<String> list) {
        if(list == null){
            return;
        }
        for(String piece : list){
            ChatEmoji chatEmoji = new ChatEmoji();
            String[] strArr = piece.split(",");
            emojiPathMap.put(strArr[1], strArr[0]);
            chatEmoji.setName(strArr[1]);
            chatEmoji.setPath(strArr[0]);
            emojis.add(chatEmoji);
        }
    }

    public static List<String> readEmojiLines(Context context) {
        BufferedReader br = null;
        List<String> result = null;
        try {
            result = new ArrayList<String>();
            am = context.getResources().getAssets();
            InputStream is = am.open("emoji.txt");
            br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                result.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Null on a read failure, which parseEmojiList treats as nothing to load. Closing the
            // reader also closes the asset stream.
            result = null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an empty message; otherwise one 30 dp image covers the whole message text.
     */
    public static SpannableString createEmojiSpan(Context context, String fileName, String message) throws IOException{
        if(StringUtils.isEmpty(message)){
            return null;
        }

        InputStream is = am.open(fileName);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        is.close();
        bmp = Bitmap.createScaledBitmap(bmp, DensityUtils.dpToPx(context, 30), DensityUtils.dpToPx(context, 30), true);
        ImageSpan imageSpan = new ImageSpan(context, bmp);
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(imageSpan, 0, message.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
