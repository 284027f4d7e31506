package com.evrovan.health.read;

import android.content.Context;

import com.taltevel.common.util.PackageUtils;
import com.taltevel.common.util.RegexUtils;

public class VideoUrlUtils {
    public static String buildVideoUrl(String tencentUrl, String vid, int width, int height) {

        String videoUrl = applyVideoId(tencentUrl, vid);
        // The size is applied only when applyVideoId produced a URL.
        if (videoUrl != null) {
            videoUrl = applySize(videoUrl, width, height);
        }
        return videoUrl;
    }

    public static String applyVideoId(String tencentUrl, String vid) {
        String appliedLastVideoId = extractVideoId(vid);
        String finalVideoUrl = replaceVideoId(tencentUrl, appliedLastVideoId);
        return finalVideoUrl;
    }

    public static boolean isTencentVideoUrl(String videoUrls) {
        // A null argument throws, because startsWith is called on it.
        return videoUrls.startsWith("tenvideo2://");
    }

    public static boolean isTencentVideoInstalled(Context context) {
        return PackageUtils.isPackageInstalled(context, "com.tencent.qqlive");
    }

    private static String extractVideoId(String vid) {
        // The lazy .+? stops at the first &, so in video_id=abc&k=1& the captured value is abc.
        return RegexUtils.getFirstGroup(vid, "video_id=(.+?)&");
    }

    private static String replaceVideoId(String tencentUrl, String appliedLastVideoId) {
        return RegexUtils.replaceGroup(tencentUrl, "vid=(.+?)&", "vid=" + appliedLastVideoId + "&");
    }

    /**
     * An exception from either replacement makes the whole result null.
     */
    private static String applySize(String videoUrl, int width, int height) {
        String newUrl;
        try {
            newUrl = RegexUtils.replaceGroup(videoUrl, "width=(.+?)&", "width=" + width + "&");
            newUrl = RegexUtils.replaceGroup(newUrl, "height=(.+?)&", "height=" + height + "&");
        } catch (Exception e) {
            newUrl = null;
            e.printStackTrace();
        }
        return newUrl;
    }
}
