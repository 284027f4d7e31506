/*
 * Logs every share outcome by platform name. Only success also shows a toast, and that toast uses
 * the application instance, so it needs no Activity reference. onSelected does nothing.
 */
package com.evrovan.health.share;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformActionListener;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.util.ToastUtils;

import java.util.HashMap;

/**
 * <p>分享监听</p>
 */
public class DefaultSharePlatformActionListener implements PlatformActionListener {

    @Override
    public void onSelected(Platform platform, int action) {
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, String message) {
        SogouLog.info("share to " + platform.getName() + ", error, code = " + errorCode + ", messageg = " + message);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        SogouLog.info("share to " + platform.getName() + ", success");
        // The application context keeps this toast usable even when the calling screen has already
        // closed.
        ToastUtils.show(HealthApplication.getInstance(), R.string.share_success);
    }

    @Override
    public void onException(Platform platform, int action, Throwable t) {
        SogouLog.info("share to " + platform.getName() + ", ex, ex = " + t);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        SogouLog.info("share to " + platform.getName() + ", cancel");
    }

}
