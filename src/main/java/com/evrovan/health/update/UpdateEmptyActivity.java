package com.evrovan.health.update;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by tapping the download-failed notification: starts the download of the VersionBean it
 * carries again (with its progress notification) and closes at once; it shows nothing.
 */
public class UpdateEmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VersionBean versionBean = (VersionBean) getIntent().getSerializableExtra("key.version.bean");
        if (versionBean != null) {
            VersionManager.startDownload(getApplicationContext(), versionBean);
        }
        finish();
    }
}
