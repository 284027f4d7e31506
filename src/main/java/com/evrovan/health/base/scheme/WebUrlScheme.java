/*
 * Opens a URL in the common web screen. The URL itself is the serialized string, the
 * jump_webview_url bundle value, or the url query parameter.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.read.activity.ReadCommonWebActivity;

public class WebUrlScheme extends SchemeIntent {
    private String url = null;

    @Override
    public String serialize() {
        // Null when unset, which the jump page treats the same as an empty payload.
        return url;
    }

    @Override
    public void parseBundle(Bundle bundle) {
        url = bundle.getString("jump_webview_url");
    }

    @Override
    public void parseString(String mString) {
        url = mString;
    }

    @Override
    public void parseUri(Uri uri) {
        url = uri.getQueryParameter("url");
    }

    @Override
    public boolean open(BaseActivity mActivity, int backType) {
        // A null or empty URL makes open return false, so the main screen is shown instead.
        if (!TextUtils.isEmpty(url)) {
            ReadCommonWebActivity.gotoActivity(mActivity, url, backType);
            return true;
        }

        return false;
    }
}
