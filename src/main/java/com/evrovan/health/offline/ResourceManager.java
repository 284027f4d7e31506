/*
 * Serves web resources either from a download directory under the app's files dir or from the
 * APK's resource/ assets, and keeps that directory in step with a remote manifest. A read first
 * checks that the path stays inside the directory, that ResTable lists the name and that the file
 * exists; otherwise it falls back to the asset. update fetches the manifest, and a background task
 * compares each entry's MD5 with the MD5 recorded in ResTable. It then re-downloads entries that
 * changed or are new and deletes the local files that the manifest no longer names. A finished
 * download writes its file before recording the entry, so ResTable lists only files that were
 * written.
 */
package com.evrovan.health.offline;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.HttpManager;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.async.http.handler.BinaryResponseHandler;
import com.taltevel.common.async.http.handler.TextResponseHandler;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

class ResourceManager implements ResourceProvider {

    @Override
    public InputStream openStream(String url) {
        InputStream is = null;
        String filePath = getFilePath(url);

        if (!TextUtils.isEmpty(filePath)) {
            try {
                is = org.apache.commons.io.FileUtils.openInputStream(new File(filePath));
                SogouLog.info("get res for inputstream from disk, " + url);
            } catch (IOException e) {
                e.printStackTrace();
                is = null;
            }
        } else {
            AssetManager am = HealthApplication.getInstance().getAssets();
            // Backslashes are turned into slashes because asset paths use slashes.
            String tempUrl = !url.contains("\\") ? url : url.replace("\\", "/");
            try {
                String filePathInAsset = "resource/" + tempUrl;
                is = am.open(filePathInAsset);
                SogouLog.info("get res for inputstream from asset, " + url);
            } catch (IOException e) {
                SogouLog.info("get res for inputstream from asset, cannot found " + url);
                is = null;
            }
        }

        return is;
    }

    @Override
    public String getString(String url) {
        String data = "";
        String filePath = getFilePath(url);

        if (!TextUtils.isEmpty(filePath)) {
            try {
                data = org.apache.commons.io.FileUtils.readFileToString(new File(filePath), "UTF-8");
                SogouLog.info("get res for string from disk, " + url);
            } catch (IOException e) {
                e.printStackTrace();
                data = "";
            }
        } else {
            AssetManager am = HealthApplication.getInstance().getAssets();
            String tempUrl = !url.contains("\\") ? url : url.replace("\\", "/");
            try {
                String filePathInAsset = "resource/" + tempUrl;
                InputStream is = am.open(filePathInAsset);
                try {
                    SogouLog.info("get res for string from asset, " + url);
                    data = IOUtils.toString(is, "UTF-8");
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                data = "";
            }
        }

        return data;
    }

    /**
     * Returns a path only when three checks pass; a null result sends the callers to the bundled
     * asset instead.
     */
    private String getFilePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        SogouLog.info("ResManager -> getFilePathByUrl url : " + url);
        String tempUrl = !url.contains("\\") ? url : url.replace("\\", "/");
        SogouLog.info("ResManager -> getFilePathByUrl tempUrl : " + url);
        String filePath = resolvePath(tempUrl);
        SogouLog.info("ResManager -> getFilePathByUrl filePath : " + filePath);

        return filePath != null && ResTable.hasResource(tempUrl) && FileUtils.exists(filePath) ? filePath : null;
    }

    /**
     * Resolves the name against the resource directory and returns null if its canonical path
     * falls outside it; for example, ../x or a/../../x is rejected, while a/../b.js is accepted.
     */
    private String resolvePath(String url) {
        String dir = resourceDir();
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            if (new File(dir, url).getCanonicalPath().startsWith(base)) {
                return dir + url;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String resourceDir() {
        return HealthApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "resource" + File.separator;
    }

    @Override
    public void update() {
        HttpManager.getSharedClient().get(UrlConfig.getHealthbookMapUrl(), new TextResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                SogouLog.info("statusCode = " + statusCode + ", throw = " + throwable + ", responseString : " + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                SogouLog.info("ResManager -> updateResource -> onSuccess responseString : " + responseString);
                LocalAsync.execute(new Runnable() {

                    @Override
                    public void run() {
                        handleResponse(responseString);
                    }
                });
            }
        });
    }

    private void handleResponse(String responseString) {
        SogouLog.info("ResManager -> handleResResponseData.");

        ArrayList<ResEntry> remoteResList = parseEntries(responseString);
        if (remoteResList == null || remoteResList.size() <= 0) {
            return;
        }

        HashMap<String, String> localResMap = ResTable.loadResMap();

        try {
            // With no recorded entries, the whole directory is wiped, so files that ResTable does
            // not list are cleared before downloading.
            if (localResMap == null || localResMap.size() <= 0) {
                SogouLog.info("ResManager -> handleResResponseData. delete cache dir.");
                FileUtils.deleteDirectory(resourceDir());
            }
        } catch (Exception e) {
        }

        // check is need to redownload
        if (remoteResList != null) {
            SogouLog.info("ResManager -> handleResResponseData. check is need to redownload.");

            ResEntry remoteRes = null;
            boolean shouldRedownload = false;
            for (int i = 0, size = remoteResList.size(); i < size; i++) {
                remoteRes = remoteResList.get(i);

                shouldRedownload = false;

                // Example: the manifest gives js/app.js the MD5 b while the table holds a, so the
                // entry is fetched again; a matching MD5 still leads to a download if the file is
                // missing.
                if (localResMap != null && localResMap.containsKey(remoteRes.getName())) {
                    shouldRedownload = !(remoteRes.getMd5().equals(localResMap.get(remoteRes.getName())));

                    String filePath = resolvePath(remoteRes.getName());
                    if (filePath == null || !FileUtils.exists(filePath)) {
                        shouldRedownload = true;
                    }

                    // Removing matched names leaves in localResMap only the resources the manifest
                    // no longer lists, which the cleanup loop below deletes.
                    localResMap.remove(remoteRes.getName());
                } else {
                    shouldRedownload = true;
                }

                if (shouldRedownload) {
                    // The old row and file are removed before the new download starts, so reads
                    // fall back to the asset until the download completes.
                    ResTable.deleteEntry(remoteRes.getName());
                    String oldPath = resolvePath(remoteRes.getName());
                    // Names that resolve outside the resource directory are neither deleted nor
                    // downloaded.
                    if (oldPath != null) {
                        FileUtils.deleteFile(oldPath);

                        downloadEntry(remoteRes);
                    }
                }
            }
        }

        // check is need to delete useless res file
        if (localResMap != null && localResMap.size() > 0) {
            SogouLog.info("ResManager -> handleResResponseData. check is need to delete useless res file.");

            Map.Entry<String, String> mapEntry = null;
            String resName = null;
            for (Iterator<Map.Entry<String, String>> mapIterator = localResMap.entrySet().iterator(); mapIterator.hasNext();) {
                mapEntry = mapIterator.next();

                resName = mapEntry.getKey();
                SogouLog.info("ResManager -> handleResResponseData -> delete useless res : " + resName);

                String uselessPath = resolvePath(resName);
                if (uselessPath != null) {
                    FileUtils.deleteFile(uselessPath);
                }
            }
        }
    }

    /**
     * The download URL comes from UrlConfig for the resource name; on failure only a log line is
     * written, so the entry stays absent until the next manifest check.
     */
    private void downloadEntry(final ResEntry entry) {
        String downloadUrl = UrlConfig.getWxPageUrl(entry.getName());
        final String filePath = resolvePath(entry.getName());
        if (filePath == null) {
            return;
        }
        final File file = new File(filePath);

        // callback
        String[] contentTypes = {".*"};
        // The .* pattern accepts any content type for the response body.
        BinaryResponseHandler callback = new BinaryResponseHandler(contentTypes) {

            @Override
            public void onFailure(int statusCode, Header[] headers, final byte[] responseBody, Throwable throwable) {
                SogouLog.info(entry.getName() + ", statusCode = " + statusCode + ", error = " + throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {

                // The write and the table insert run on a LocalAsync task; if the write throws, no
                // row is saved.
                LocalAsync.execute(new Runnable() {

                    @Override
                    public void run() {
                        SogouLog.debug("ResManager -> downloadResFile -> onSuccess, filePath : " + filePath + ", threadid = " + Thread.currentThread().getId());
                        try {
                            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, responseBody);
                            ResTable.saveEntry(entry);
                        } catch (IOException e) {
                            SogouLog.info("write file failed, " + entry.getName());
                            e.printStackTrace();
                        }
                    }
                });

            }
        };

        // download
        HttpManager.getSharedClient().get(downloadUrl, callback);
    }

    /**
     * Expects an object whose images, js and css members map each relative path to its MD5, and
     * turns backslashes in paths into slashes. A parse error stops the work but keeps the entries
     * already added; empty input gives an empty list.
     */
    private ArrayList<ResEntry> parseEntries(String responseString) {
        SogouLog.info("ResManager -> parseResData.");

        ArrayList<ResEntry> list = new ArrayList<ResEntry>();
        if (TextUtils.isEmpty(responseString)) {
            return list;
        }

        try {
            JSONObject json = new JSONObject(responseString);
            JSONObject category = null;
            String name = null, key = null;

            if (json.has("images")) {
                category = json.getJSONObject("images");
                if (category != null) {
                    Iterator<String> iterator = category.keys();
                    while (iterator.hasNext()) {
                        name = iterator.next();
                        // The cast throws if a digest is not a JSON string, which ends the parse
                        // there.
                        key = (String) category.get(name);

                        name = !name.contains("\\") ? name : name.replace("\\", "/");
                        SogouLog.info("ResManager -> parseResData images : " + name + " : " + key);
                        list.add(ResEntry.createImage(name, key));
                    }
                }
            }

            if (json.has("js")) {
                category = json.getJSONObject("js");
                if (category != null) {
                    Iterator<String> iterator = category.keys();
                    while (iterator.hasNext()) {
                        name = iterator.next();
                        key = (String) category.get(name);

                        name = !name.contains("\\") ? name : name.replace("\\", "/");
                        SogouLog.info("ResManager -> parseResData js : " + name + " : " + key);
                        list.add(ResEntry.createScript(name, key));
                    }
                }
            }

            if (json.has("css")) {
                category = json.getJSONObject("css");
                if (category != null) {
                    Iterator<String> iterator = category.keys();
                    while (iterator.hasNext()) {
                        name = iterator.next();
                        key = (String) category.get(name);

                        name = !name.contains("\\") ? name : name.replace("\\", "/");
                        SogouLog.info("ResManager -> parseResData css : " + name + " : " + key);
                        list.add(ResEntry.createStyle(name, key));
                    }
                }
            }

            // The sep member is only logged.
            if (json.has("sep")) {
                SogouLog.info("ResManager -> parseResData sep : " + json.getString("sep"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

}
