/*
 * Wraps a LoginManager and registers itself as that manager's callback, so one object can both
 * forward login calls and react to progress. While user info is fetched, a loading dialog shows.
 * On success or failure it is dismissed; success posts the result to the default EventBus and
 * failure shows a toast. Apart from logout, which also logs out of CyanSdkWrapper, the
 * LoginManager methods simply delegate.
 */
package com.evrovan.health.share;

import android.os.Handler;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.read.CyanSdkWrapper;
import com.evrovan.health.share.core.LoginManager;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.util.ToastUtils;

public class LoginController<T> implements LoginManager<T>, LoginManager.LoginCallback<T> {
    
    private Handler mHandler = new Handler();
    private LoadingDialog mLoadingDlg;
    private BaseActivity mActivity;
    private CyanSdkWrapper mCyManager;
    private LoginManager<T> mLoginManager;

    public LoginController(BaseActivity activity, LoginManager<T> loginManager) {
        mActivity = activity;
        mLoginManager = loginManager;
        // Registering here means onStartGetUserInfo, onLoginSuccessed and onLoginFailed below
        // receive the wrapped manager's events from construction onward.
        mLoginManager.setLoginCallback(this);
        
        mCyManager = new CyanSdkWrapper(activity);
    }

    @Override
    public boolean isLogin() {
        return mLoginManager.isLogin();
    }

    @Override
    public void startLogin() {
        SogouLog.warnWithTag("zhuys", "weixin-> startLogin");
        mLoginManager.startLogin();
    }

    @Override
    public void logout() {
        mLoginManager.logout();
        // Logs out of the wrapped manager first, then the CyanSdkWrapper session, so both sessions
        // end together.
        mCyManager.logOut();
    }

    @Override
    public boolean isSupport() {
        return mLoginManager.isSupport();
    }

    @Override
    public T getUserInfo() {
        return mLoginManager.getUserInfo();
    }

    /**
     * The argument is ignored. The wrapped manager keeps this controller as its callback, so
     * callers cannot redirect login events through this method.
     */
    @Override
    public void setLoginCallback(LoginManager.LoginCallback callback) {

    }

    @Override
    public void onStartGetUserInfo() {
        SogouLog.warnWithTag("zhuys", "weixin-> onStartGetUserInfo");
        showLoginLoadingDlg();
    }

    @Override
    public void onLoginSuccessed(T result) {
        SogouLog.warnWithTag("zhuys", "weixin-> onLoginSuccessed");
        dismissLoginLoadingDlg();
        // EventBus delivers the result to subscribers by its runtime type, so listeners must
        // subscribe to the concrete T.
        de.greenrobot.event.EventBus.getDefault().post(result);
    }

    @Override
    public void onLoginFailed() {
        SogouLog.warnWithTag("zhuys", "weixin-> onLoginFailed");
        dismissLoginLoadingDlg();
        ToastUtils.show(mActivity, R.string.login_failed);
    }

    private void showLoginLoadingDlg() {
        // Created lazily; dismissLoginLoadingDlg sets it back to null, so each login attempt gets
        // a new dialog.
        if (mLoadingDlg == null) {
            mLoadingDlg = new LoadingDialog(mActivity, mHandler);
        }
        mLoadingDlg.showLoading();
    }

    private void dismissLoginLoadingDlg() {
        if (mLoadingDlg != null) {
            mLoadingDlg.dismissLoading();
            mLoadingDlg = null;
        }
    }

}
