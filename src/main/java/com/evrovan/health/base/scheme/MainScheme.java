/*
 * Opens the main screen with no channel and carries no data, so every parse method does nothing
 * and serialize returns an empty string.
 */
package com.evrovan.health.base.scheme;

import android.net.Uri;
import android.os.Bundle;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.MainActivity;

public class MainScheme extends SchemeIntent {

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void parseBundle(Bundle bundle) {
    }

    @Override
    public void parseString(String mString) {
    }

    @Override
    public void parseUri(Uri uri) {
    }

    @Override
    public boolean open(BaseActivity mActivity, int backType) {
        // Returns true unconditionally, which is why it serves as the default scheme.
        MainActivity.gotoActivity(mActivity, backType, null);
        return true;
    }
}
