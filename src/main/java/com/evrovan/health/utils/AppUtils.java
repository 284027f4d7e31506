/*
 * Static helpers with no shared state. They read the app's channel name from manifest meta-data,
 * upload a channel list and record success in preferences, shorten large counts into 万/亿 labels,
 * and open a file with an activity that accepts its MIME type.
 */
package com.evrovan.health.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.read.entity.ChannelEntity;

import java.io.File;
import java.util.List;

public class AppUtils {
    /**
     * 获取应用市场渠道名。
     * @param context
     * @return
     */
    public static String getChannelName(Context context) {
        // Stays empty if the entry is missing or is neither an Integer nor a String, or if the
        // package lookup fails; an Integer is appended as its decimal text.
        String channelName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get("UMENG_CHANNEL");
            if (value != null) {
                if (value instanceof Integer) {
                    channelName += appInfo.metaData.getInt("UMENG_CHANNEL");
                } else if (value instanceof String) {
                    channelName += appInfo.metaData.getString("UMENG_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return channelName;
    }

    /**
     * 上传阅读频道数据
     * @param context
     * @param list
     */
    public static void uploadChannelData(Context context, List<ChannelEntity> list) {
        // Only the success callback sets the upload flag in preferences; failure just logs and
        // leaves the flag as it was.
        Services.getDataService().uploadChannels(context, list, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void response) {
                SogouLog.debugWithTag("devtag", "uploadChannelData success");
                // 标记状态为已上传过。
                SogouLog.debug(" uploadChannelData -> success.");
                AppPrefs.getInstance().setFlagIsChannelDataUpload(true);
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                SogouLog.debug("uploadChannelData -> failure.");
                SogouLog.debugWithTag("devtag", "uploadChannelData failure");
            }

        });
    }
    
    /**
     * Each tier divides by its own power of ten and pads with zeros, so only the leading digit
     * shows. 56789 gives "5万+", 123456 gives 1 + "0万+" = "10万+", 2345678 gives "200万+", and
     * 100000000 or more gives whole 亿 such as "3亿+". Zero and negatives give "0".
     */
    public static String formatCount(long count) {
    	if (count <= 0) {
    		return "0";
    	}
    	
    	if (count < 10000) {
    		return count + "";
    	}
    	
    	if (count < 100000) {
    		return (count / 10000) + "万+";
    	} 
    	
    	if (count < 1000000) {
    		return (count / 100000) + "0万+";
    	} 
    	
    	if (count < 10000000) {
    		return (count / 1000000) + "00万+";
    	} 
    	
    	if (count < 100000000) {
    		return (count / 10000000) + "000万+";
    	} 
    	
    	return (count / 100000000) + "亿+";
    }
    
    /**
     * 打开文件。
     */
    public static void openFile(Context context, String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                Uri uri = Uri.parse(path);
                // A bare path with no scheme becomes a file: URI; a path that already has a scheme
                // is kept as parsed.
                if (uri.getScheme() == null) {
                    uri = Uri.fromFile(new File(path));
                }
                String type = MimeUtils.getMimeType(new File(path));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                // NEW_TASK lets this start from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.can_not_find_open_method), Toast.LENGTH_SHORT).show();
        }
    }
}
