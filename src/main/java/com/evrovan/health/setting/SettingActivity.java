/*
 * Settings screen that gathers font size, cache clearing, update checking, disclaimer, about, a
 * push toggle and account logout. Clicks on most rows go through onClick by view id, which logs an
 * analytics event and calls a helper. Loading dialogs and toasts are driven by messages sent to
 * mHandler, so background work and callbacks post UI changes rather than touching views directly.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, disables and greys
 * the update row while a new version downloads.
 */
package com.evrovan.health.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.AppFlags;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.CustomAlertDialog;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.offline.OfflineCache;
import com.evrovan.health.push.PushController;
import com.evrovan.health.read.holders.EmptyStub;
import com.evrovan.health.share.core.LoginManager;
import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.share.core.WeixinUserInfoEntity;
import com.evrovan.health.update.VersionManager;
import com.evrovan.health.utils.ClickUtils;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.widget.SCheckBox;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.FileHelper;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

public class SettingActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * Each id is a message what value that is handled in mHandler.handleMessage.
     */
    private static final int MSG_ID_SHOW_CHECK_UPDATE_LOADING_DIALOG = 1;
    private static final int MSG_ID_HIDE_CHECK_UPDATE_LOADING_DIALOG = 2;
    private static final int MSG_ID_SHOW_NO_UPDATE = 3;
    private static final int MSG_ID_SHOW_CLEAR_CACHE_DIALOG = 4;
    private static final int MSG_ID_HIDE_CLEAR_CACHE_DIALOG = 5;
    private static final int MSG_ID_SHOW_CLEAR_CACHE_SUCCEED = 6;

    private SImageView mHaveNewVersionFlagIcon = null;
    private SLinearLayout mExitAccountLl = null;
    private SRelativeLayout mCheckUpdateRl = null;
    private STextView mCheckUpdateText = null;
    private LoadingDialog mCheckUpdateLoadingDialog = null;
    private LoadingDialog mClearCacheDialog = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so these
     * cases run on the main thread. Each dialog is created on first show and reused afterwards.
     * Any Exception is printed and any Error is dropped, so a failed dialog call does not end the
     * process.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                case MSG_ID_SHOW_CHECK_UPDATE_LOADING_DIALOG: {
                    if (mCheckUpdateLoadingDialog == null) {
                        mCheckUpdateLoadingDialog = new LoadingDialog(SettingActivity.this, mHandler, getString(R.string.setting_check_updateing));
                    }

                    mCheckUpdateLoadingDialog.showLoading();
                    break;
                }
                case MSG_ID_HIDE_CHECK_UPDATE_LOADING_DIALOG: {
                    if (mCheckUpdateLoadingDialog != null) {
                        mCheckUpdateLoadingDialog.dismissLoading();
                    }
                    break;
                }
                case MSG_ID_SHOW_NO_UPDATE: {
                    ToastUtils.show(SettingActivity.this, R.string.setting_already_new_version);
                    break;
                }
                case MSG_ID_SHOW_CLEAR_CACHE_DIALOG: {
                    if (mClearCacheDialog == null) {
                        mClearCacheDialog = new LoadingDialog(SettingActivity.this, mHandler, getString(R.string.setting_clear_caching));
                    }

                    mClearCacheDialog.showLoading();
                    break;
                }
                case MSG_ID_HIDE_CLEAR_CACHE_DIALOG: {
                    if (mClearCacheDialog != null) {
                        mClearCacheDialog.dismissLoading();
                    }
                    break;
                }
                case MSG_ID_SHOW_CLEAR_CACHE_SUCCEED: {
                    ToastUtils.show(SettingActivity.this, R.string.setting_clear_all_cache_success);
                    break;
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {

            }
        }

    };

    public static void gotoActivity(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, SettingActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        init();
        
        // Registration happens on every onCreate and is paired with the unregister in onDestroy.
        registerDownloadVersionStatusReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onEvent("settings_page");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterDownloadVersionStatusReceiver();
    }
    
    private void registerDownloadVersionStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        // These four actions must match the ones the downloader broadcasts. START and PROGRESS put
        // the row in its downloading state, while SUCCESS and FAILURE restore it.
        filter.addAction("com.evrovan.health.action.DOWNLOAD_VERSION_START");
        filter.addAction("com.evrovan.health.action.DOWNLOAD_VERSION_SUCCESS");
        filter.addAction("com.evrovan.health.action.DOWNLOAD_VERSION_PROGRESS");
        filter.addAction("com.evrovan.health.action.DOWNLOAD_VERSION_FAILURE");
        registerReceiver(mDownloadVersionStatusReceiver, filter);
    }
    
    private void unRegisterDownloadVersionStatusReceiver() {
        // The receiver field is assigned when the object is built, so this check always passes.
        if (mDownloadVersionStatusReceiver != null) {
            unregisterReceiver(mDownloadVersionStatusReceiver);
        }
    }

    private void init() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        new TitleBarBuilder(this, titleBar).showBackButton().setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        }).setTitle(getString(R.string.setting));
        
        View changeFontSize = findViewById(R.id.setting_change_font_size);
        changeFontSize.setOnClickListener(this);
        
        // Without text zoom the font entry and its top divider are removed. The bottom divider is
        // made INVISIBLE instead, so it keeps its space in the layout.
        if (!WebTextSizer.isTextZoomSupported()) {
            changeFontSize.setVisibility(View.GONE);
            findViewById(R.id.divider_setting_change_font_size_top).setVisibility(View.GONE);
            findViewById(R.id.divider_setting_change_font_size_bottom).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.setting_clear_cache).setOnClickListener(this);
        mCheckUpdateRl = (SRelativeLayout) findViewById(R.id.setting_check_upadte);
        mCheckUpdateText = (STextView) findViewById(R.id.setting_check_upadte_title);
        mCheckUpdateRl.setOnClickListener(this);
        ClickUtils.setClickListener(mCheckUpdateRl, this);

        findViewById(R.id.setting_disclaimer).setOnClickListener(this);
        findViewById(R.id.setting_about).setOnClickListener(this);

        final SCheckBox allowPushMsgCb = (SCheckBox) findViewById(R.id.setting_auto_notify_cb);
        // The stored flag is set before the listener is attached, so restoring it does not open or
        // close the push service.
        allowPushMsgCb.setChecked(AppPrefs.getInstance().isFlagIsAllowPushMsg());
        allowPushMsgCb
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AnalyticsHelper.onEvent("settings_page_push");
                        if (isChecked) {
                            PushController.openPushService(getApplicationContext());
                        } else {
                            PushController.closePushService(getApplicationContext());
                        }
                    }
                });

        mHaveNewVersionFlagIcon = (SImageView) findViewById(R.id.setting_has_new_version);

        // Only a result of UPDATE_AVAILABLE shows the new-version icon. Any other result hides it
        // with INVISIBLE, which keeps the row's layout stable.
        VersionManager.queryUpdate(this, new VersionManager.CheckCallback() {
            @Override
            public void onResult(int result) {
                if (result == VersionManager.CheckResult.UPDATE_AVAILABLE) {
                    mHaveNewVersionFlagIcon.setVisibility(View.VISIBLE);
                } else {
                    mHaveNewVersionFlagIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        mLoginManager = WeiXinLoginManager.getInstance();
        mExitAccountLl = (SLinearLayout) findViewById(R.id.setting_exit_account_ll);
        // The logout row appears only when a user is logged in and the login manager reports
        // support.
        mExitAccountLl.setVisibility((mLoginManager.isLogin() && mLoginManager.isSupport()) ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.setting_exit_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitAccountDialog();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its buttons. Confirming logs out
     * and then posts an EmptyStub event to EventBus subscribers. An exception while building or
     * showing the dialog is ignored.
     */
    private void showExitAccountDialog() {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setMessage(R.string.setting_exit_account_hint);
            dialog.setBtnResId(R.string.exit, R.string.cancel);
            dialog.setCancelable(false);
            dialog.setTitleBarVisible(false);
            dialog.setCallback(new CustomAlertDialog.SimpleDialogCallback() {
                @Override
                public void onConfirm() {
                    exitAccount();
                    EventBus.getDefault().post(new EmptyStub());
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Assigned in init, which runs in onCreate before any click can reach exitAccount.
     */
    LoginManager<WeixinUserInfoEntity> mLoginManager;

    private void exitAccount() {
        mLoginManager.logout();
        mExitAccountLl.setVisibility(View.GONE);
        AppFlags.setDebugMode(true);
    }

    private void exit() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Handles five row ids. The logout row has its own listener, and ids not listed here are
        // ignored.
        switch (v.getId()) {
        case R.id.setting_change_font_size:
            AnalyticsHelper.onEvent("settings_page_textsize");
            changeFontSize();
            break;
        case R.id.setting_clear_cache:
            AnalyticsHelper.onEvent("settings_page_clearcache");
            showClearCacheAlert();
            break;
        case R.id.setting_check_upadte:
            AnalyticsHelper.onEvent("settings_page_about_update");
            checkUpdate();
            break;
        case R.id.setting_disclaimer:
            AnalyticsHelper.onEvent("settings_page_disclaimer");
            disclaimer();
            break;
        case R.id.setting_about:
            AnalyticsHelper.onEvent("settings_page_about");
            about();
            break;
        }
    }

    private void changeFontSize() {
        FontSizeSetActivity.gotoActivity(this);
    }

    private void showClearCacheAlert() {
        CustomAlertDialog.showDialog(this, R.string.setting_clear_all_cache_hint,
                new CustomAlertDialog.SimpleDialogCallback() {
                    @Override
                    public void onConfirm() {
                        clearCache();
                    }
                });
    }

    /**
     * Shows the progress dialog, then deletes the cache directory and clears OfflineCache in a
     * Runnable handed to LocalAsync. The hide and success messages are sent only if both steps
     * return without throwing.
     */
    private void clearCache() {
        mHandler.sendEmptyMessage(MSG_ID_SHOW_CLEAR_CACHE_DIALOG);
        
        LocalAsync.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileHelper.delete(FileUtils.getCacheDir());
                	
                	OfflineCache.clear();

                    // Sent through mHandler because this Runnable is not guaranteed to run on the
                    // main thread.
                    mHandler.sendEmptyMessage(MSG_ID_HIDE_CLEAR_CACHE_DIALOG);
                    mHandler.sendEmptyMessage(MSG_ID_SHOW_CLEAR_CACHE_SUCCEED);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {

                }
            }
        });
    }

    /**
     * With no network a toast is shown and no dialog opens. Otherwise the dialog shows while
     * VersionManager checks for an update. NO_UPDATE and CHECK_FAILED both show the already-newest
     * toast, and any other result only closes the dialog here.
     */
    private void checkUpdate() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.no_network_alert);
        } else {
            mHandler.sendEmptyMessage(MSG_ID_SHOW_CHECK_UPDATE_LOADING_DIALOG);
    
            VersionManager.checkUpdateAndPrompt(this, new VersionManager.CheckCallback() {
    
                @Override
                public void onResult(int result) {
                    mHandler.sendEmptyMessage(MSG_ID_HIDE_CHECK_UPDATE_LOADING_DIALOG);
                    if (result == VersionManager.CheckResult.NO_UPDATE) {
                        mHandler.sendEmptyMessage(MSG_ID_SHOW_NO_UPDATE);
                    } else if(result == VersionManager.CheckResult.CHECK_FAILED) {
                        mHandler.sendEmptyMessage(MSG_ID_SHOW_NO_UPDATE);
                    }
                }
            });
        }
        
    }
    
    /**
     * Makes the update row unclickable and grey during a download. finishDownload restores the
     * clickable state, the text and the darker colour.
     */
    private void downloading() {
        mCheckUpdateRl.setClickable(false);
        mCheckUpdateText.setText(R.string.setting_check_new_version_downloading);
        mCheckUpdateText.setTextColor(getResources().getColor(R.color.text_ababab));
    }
    
    private void finishDownload() {
        mCheckUpdateRl.setClickable(true);
        mCheckUpdateText.setText(R.string.setting_check_new_version);
        mCheckUpdateText.setTextColor(getResources().getColor(R.color.text_383838));
    }
    
    private BroadcastReceiver mDownloadVersionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the four registered ones leave the row unchanged.
            String action = intent.getAction();
            if (action.equals("com.evrovan.health.action.DOWNLOAD_VERSION_START")
                    || action.equals("com.evrovan.health.action.DOWNLOAD_VERSION_PROGRESS")) {
                downloading();
            } else if (action.equals("com.evrovan.health.action.DOWNLOAD_VERSION_SUCCESS")
                    || action.equals("com.evrovan.health.action.DOWNLOAD_VERSION_FAILURE")) {
                finishDownload();
            }
        }
        
    };

    private void disclaimer() {
        // Opens the shared WebActivity with a localized title and a bundled asset page.
        WebActivity.gotoActivity(this, getString(R.string.setting_disclaimer),
                "file:///android_asset/setting/disclaimer.html");
    }

    private void about() {
        AboutActivity.gotoActivity(this);
    }
}
