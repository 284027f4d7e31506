/*
 * Shows a login prompt and runs a WeChat login through LoginController, then reports the outcome
 * with custom result codes. Success is signalled by a WeixinUserInfoEntity posted on the default
 * EventBus. The activity receives it only while registered, between onStart and onStop. On that
 * event it returns its own launch intent with the success code; back returns the cancel code.
 */
package com.evrovan.health.read.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.share.LoginController;
import com.evrovan.health.share.core.LoginManager;
import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.share.core.WeixinUserInfoEntity;
import com.evrovan.health.utils.ClickUtils;
import com.evrovan.widget.SImageButton;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.StatusBarUtils;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

public class CommentLoginActivity extends SwipeBackActivity {

    /**
     * Custom result codes; neither the success nor the cancel path uses RESULT_OK.
     */
    public static final int RESPONSE_CODE_LOGIN_SUCCESS = 1001;
    public static final int RESPONSE_CODE_LOGIN_CANCEL = 1002;

    private LoginManager<WeixinUserInfoEntity> mLoginManager;
    private TitleBar<SImageButton, View, View> mTitleBar;

    /**
     * Stores the comment context under the keys sid, topicid, replyid, title and hint. The screen
     * slides in from the bottom while the caller stays still.
     */
    public static void gotoActivityForResult(Activity activity, String sid, long topicId, long replyId, String title, String hint, int requestCode) {
        Intent intent = new Intent(activity, CommentLoginActivity.class);
        intent.putExtra("sid", sid);
        intent.putExtra("topicid", topicId);
        intent.putExtra("replyid", replyId);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_no_move);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_comment_login);

        mTitleBar = (TitleBar) findViewById(R.id.titlebar);
        new TitleBarBuilder(this, mTitleBar)
                .showBackButton()
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setTitle(getString(R.string.login));
        ClickUtils.setClickListenerWithDelay(findViewById(R.id.fl_read_comment_login), 2000, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        mLoginManager = new LoginController<>(this, WeiXinLoginManager.getInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so a login event posted while this screen is stopped
        // does not reach onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onEvent("login_guide_pv");
        // Updates the status bar 1000 ms after every resume, not just the first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StatusBarUtils.update(CommentLoginActivity.this);
            }
        }, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Checks are ordered: WeChat support first, then network. Login starts only when both pass,
     * and each failure shows its own toast.
     */
    private void onLoginClick() {
        AnalyticsHelper.onEvent("login_guide_yes");
        if (!mLoginManager.isSupport()) {
            ToastUtils.show(this, R.string.main_login_weixin_plz_install_app);
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.network_no_alert);
        } else {
            mLoginManager.startLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel code before finishing; the exit slides down to the bottom.
        setResult(RESPONSE_CODE_LOGIN_CANCEL);
        finish();
        overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_bottom);
    }

    // Posted on the event bus once the WeChat login has delivered the user info
    public void onEvent(WeixinUserInfoEntity userInfo) {
        // Hands back the launching intent, so the caller gets the same sid, topic, reply, title
        // and hint it sent.
        setResult(RESPONSE_CODE_LOGIN_SUCCESS, getIntent());
        finish();
        overridePendingTransition(R.anim.activity_no_move, R.anim.activity_no_move);
    }
}
