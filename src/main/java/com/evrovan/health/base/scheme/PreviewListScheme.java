/*
 * Opens the image preview for a list of image URLs, starting at a given index. The list and index
 * travel as JSON of the form {"array":[...],"index":n}. serialize writes this JSON, and
 * parseString or parseUri (from the result query parameter) reads it back. A bundle carries them
 * as a string list and an int instead. open needs at least one URL.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.read.activity.DetailPreViewActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltevel.common.util.CollectionUtils;

public class PreviewListScheme extends SchemeIntent {
    /**
     * Null until parsed. The string and URI parsers replace it with a new list that holds only
     * non-empty entries.
     */
    private ArrayList<String> urlList = null;
    /**
     * Position in urlList to show first. It defaults to 0, and optInt also gives 0 when index is
     * missing.
     */
    private int index = 0;

    @Override
    public String serialize() {
        String result = null;
        //{"array":["","",""],"index":0}
        try {
            JSONObject json = new JSONObject();
            // A null or empty list omits the array key, so parsing the result gives an empty list
            // and open returns false.
            if (CollectionUtils.isNotEmpty(urlList)) {
                JSONArray array = new JSONArray();
                for (String imgUrl : urlList) {
                    array.put(imgUrl);
                }
                json.put("array", array);
            }
            json.put("index", index);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void parseBundle(Bundle bundle) {
        urlList = bundle.getStringArrayList("jump_detailpreviewactivity_urllist");
        index = bundle.getInt("jump_detailpreviewactivity_index");
    }

    @Override
    public void parseString(String mString) {
        // The list is replaced before parsing. Malformed JSON therefore leaves an empty list, and
        // the earlier index is kept.
        urlList = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject(mString);
            index = json.optInt("index");
            JSONArray array = json.optJSONArray("array");
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    String url = array.optString(i);
                    // Empty entries are skipped; for example, ["a","","b"] gives [a, b].
                    if (!TextUtils.isEmpty(url)) {
                        urlList.add(url);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void parseUri(Uri uri) {
        String result = uri.getQueryParameter("result");
        // Same parsing as parseString, applied to the result query parameter.
        urlList = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject(result);
            index = json.optInt("index");
            JSONArray array = json.optJSONArray("array");
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    String url = array.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        urlList.add(url);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public boolean open(BaseActivity mActivity, int backType) {
        // Needs a non-empty list. The index is passed on unchanged.
        if (urlList != null && urlList.size() > 0) {
            DetailPreViewActivity.gotoActivity(mActivity, urlList, index, backType);
            return true;
        }

        return false;
    }
}
