package com.evrovan.health.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evrovan.health.base.api.Services;
import com.taltevel.common.async.LocalAsync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Uploads the list of apps the user installed (system apps left out) through DataService.uploadData,
 * as a JSON array of {"pkg", "name", "ver"}.
 */
public class AppInfoUploader {

    public static void uploadInstalledApps(Activity activity) {
        final Context context = activity.getApplicationContext();
        LocalAsync.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                JSONArray apps = new JSONArray();
                try {
                    for (PackageInfo info : packages) {
                        if (info.applicationInfo == null
                                || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            continue;
                        }
                        JSONObject app = new JSONObject();
                        app.put("pkg", info.packageName);
                        app.put("name", String.valueOf(info.applicationInfo.loadLabel(pm)));
                        app.put("ver", info.versionName);
                        apps.put(app);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Services.getDataService().uploadData(context, apps.toString());
            }
        });
    }
}
