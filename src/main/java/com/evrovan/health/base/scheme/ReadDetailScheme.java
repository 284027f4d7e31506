/*
 * Opens an article detail screen for a NewsEntity, marked as coming from another app. The entity
 * travels as JSON: serialize writes it with toJson, and parseString or parseUri (from the result
 * parameter) rebuilds it through the entity factory. A bundle passes it as a Serializable instead.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.entity.NewsEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadDetailScheme extends SchemeIntent {
    private NewsEntity newsEntity = null;

    @Override
    public String serialize() {
        // Without an entity the payload is empty, and the jump page then uses the default scheme
        // instead of parsing.
        return newsEntity != null ? newsEntity.toJson().toString() : "";
    }

    @Override
    public void parseBundle(Bundle bundle) {
        newsEntity = (NewsEntity) bundle.getSerializable("jump_readdetailactivity_newsentity");
    }

    @Override
    public void parseString(String mString) {
        try {
            // Invalid JSON leaves newsEntity unchanged.
            JSONObject json = new JSONObject(mString);
            newsEntity = NewsEntity.FACTORY.parseNews(json);
        } catch (JSONException e) {
        }
    }

    @Override
    public void parseUri(Uri uri) {
        String result = uri.getQueryParameter("result");
        // A missing or empty result parameter leaves the entity null, so open returns false.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject obj = new JSONObject(result);
                ReadDetailScheme.this.newsEntity = NewsEntity.FACTORY.parseNews(obj);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean open(BaseActivity mActivity, int backType) {
        // Needs both an entity and an activity.
        if (newsEntity != null && mActivity != null) {
            ReadDetailActivity.gotoActivity(mActivity, newsEntity, backType, ReadSource.OtherApp);
            return true;
        }

        return false;
    }
}
