package com.evrovan.health.share;

import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformActionListener;
import com.evrovan.health.share.core.ShareParams;

/**
 * Shares params on one platform: the listener hears onSelected first, then the platform's own
 * result. While the platform prepares (e.g. downloads the thumbnail) the loading dialog shows; a
 * failed preparation reaches the listener as onException.
 */
public class SharePlatformController {

    public static void share(BaseActivity activity, final LoadingDialog loadingDialog, final Platform platform,
                             ShareParams params, PlatformActionListener listener) {
        platform.setPlatformActionListener(listener);
        platform.triggerOnSelected(PlatformActionListener.ACTION_SHARE);
        platform.share(activity, params, new Platform.OnPrepareCompletedListener() {
            @Override
            public void onPrepareStart() {
                loadingDialog.showLoading();
            }

            @Override
            public void onPrepareCompleted(Throwable t) {
                loadingDialog.dismissLoading();
                if (t != null) {
                    platform.triggerOnException(PlatformActionListener.ACTION_SHARE, t);
                }
            }
        });
    }
}
