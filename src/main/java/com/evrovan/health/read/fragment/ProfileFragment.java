/*
 * Shows the user panel and navigation entries of the profile page. A tap on the user area starts
 * login through LoginController when logged out, or asks to confirm logout when logged in. The
 * logged-in state is drawn from WeixinUserInfoEntity events delivered by EventBus, while EmptyStub
 * events and a confirmed logout reset it. The fragment is registered with EventBus from onCreate
 * until onDestroy. onClick routes each tapped view id to its target activity.
 */
package com.evrovan.health.read.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.DebugActivity;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.WebActivity;
import com.evrovan.health.base.scheme.HealthScheme;
import com.evrovan.health.base.scheme.SchemeFactory;
import com.evrovan.health.base.scheme.SchemeIntent;
import com.evrovan.health.base.widget.CustomAlertDialog;
import com.evrovan.health.collect.CollectListActivity;
import com.evrovan.health.config.ConfigManager;
import com.evrovan.health.read.holders.EmptyStub;
import com.evrovan.health.readhistory.ReadHistoryListActivity;
import com.evrovan.health.setting.SettingActivity;
import com.evrovan.health.share.LoginController;
import com.evrovan.health.share.core.LoginManager;
import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.share.core.WeixinUserInfoEntity;
import com.evrovan.health.sharehistory.ShareHistoryListActivity;
import com.evrovan.health.utils.BitmapBlur;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;
import com.taltevel.common.imagecache.ImageException;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageSource;
import com.taltevel.common.imagecache.LoadCallback;
import com.taltevel.common.imagecache.effect.ImageEffectFactory;

import de.greenrobot.event.EventBus;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    private FrameLayout mLlUserContainer;
    private SImageView mIvUser;
    private STextView mTvUser;
    private ImageView mUserPanelBackground;
    /**
     * Created lazily by getLoginManager; other code should go through that method rather than read
     * this field.
     */
    private LoginManager<WeixinUserInfoEntity> mLoginManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_profile_fragment, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        mLlUserContainer = (FrameLayout)view.findViewById(R.id.ll_main_nav_user);
        mLlUserContainer.setOnClickListener(this);

        mUserPanelBackground = (ImageView) view.findViewById(R.id.user_panel_background);

        mIvUser = (SImageView) view.findViewById(R.id.iv_main_nav_user_head);
        mTvUser = (STextView) view.findViewById(R.id.tv_main_nav_user_name);

        view.findViewById(R.id.layout_main_nav_share).setOnClickListener(this);
        view.findViewById(R.id.layout_main_nav_collect).setOnClickListener(this);
        view.findViewById(R.id.layout_main_nav_history).setOnClickListener(this);

        view.findViewById(R.id.rl_main_nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.rl_main_nav_setting).setOnClickListener(this);

        View activitView = view.findViewById(R.id.layout_main_nav_activities);
        activitView.setOnClickListener(this);
        // The activities entry is shown only when an activity config exists at view creation,
        // which showActivities depends on.
        activitView.setVisibility(ConfigManager.getInstance().getActivityConfig() == null ? View.GONE : View.VISIBLE);

        // Restores the logged-in panel when the view is recreated while a login session is still
        // active.
        if (getLoginManager().isLogin()) {
            WeixinUserInfoEntity account = getLoginManager().getUserInfo();
            showLoginUI(account);
        }
    }

    private LoginManager<WeixinUserInfoEntity> getLoginManager() {
        if (mLoginManager == null)
            mLoginManager = new LoginController<>((BaseActivity) getActivity(), WeiXinLoginManager.getInstance());
        return mLoginManager;
    }

    private void onLoginClick() {
        if (!getLoginManager().isLogin()) {
            login();
        } else {
            // 打开登出提示Dialog
            final CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage(R.string.main_logout_tip);
            dialog.setCallback(new CustomAlertDialog.SimpleDialogCallback() {
                @Override
                public void onConfirm() {
                    logout();
                }
            });
            dialog.show();
        }
    }

    private void login() {
        AnalyticsHelper.onEvent("personal_login");

        // The checks run in order: login support, then network, then login. Each failed check
        // shows its own toast, and the result arrives later as a WeixinUserInfoEntity event.
        if (!getLoginManager().isSupport()) {
            ToastUtils.showToast(this, R.string.main_login_weixin_plz_install_app);
        } else if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToast(this, R.string.network_no_alert);
        } else {
            getLoginManager().startLogin();
        }
    }

    private void logout() {
        AnalyticsHelper.onEvent("personal_logout");

        getLoginManager().logout();

        // The panel is reset directly after logout rather than waiting for an EmptyStub event.
        showLogoutUI();
    }

    private void showLogoutUI() {
        mIvUser.setImageResource(R.drawable.main_nav_user_wechat);
        mTvUser.setText(R.string.main_nav_clicklogin);
        mTvUser.setTextColor(getResources().getColor(R.color.text_a5a7a8));
        // Clears the blurred header image set by showLoginUI.
        mUserPanelBackground.setImageBitmap(null);
    }

    /**
     * EventBus finds these handlers by the onEvent name and the event type. This one draws the
     * panel only while the fragment is attached to an activity.
     */
    public void onEvent(WeixinUserInfoEntity entity) {
        if (getActivity() != null) {
            ToastUtils.showToast(this, R.string.login_success);
            showLoginUI(entity);
        }
    }

    public void onEvent(EmptyStub emptyStub) {
        showLogoutUI();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showLoginUI(WeixinUserInfoEntity account){
        mTvUser.setText(account.getNickname());
        mTvUser.setTextColor(getResources().getColor(R.color.text_5f6061));
        // The placeholder head is shown until the remote image loads.
        mIvUser.setImageResource(R.drawable.home_drawer_head_bg);
        // The same head image URL is loaded twice: once with the default effect into the avatar,
        // and once as a raw bitmap for the background.
        ImageLoader.load(account.getHeadimgurl()).transformation(ImageEffectFactory.createDefault()).into(mIvUser);
        ImageLoader.load(account.getHeadimgurl()).into(new LoadCallback() {
            @Override
            public void onCancelled(String url) {

            }

            @Override
            public void onLoaded(String url, BitmapDrawable drawable, ImageSource src) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bm = drawable.getBitmap();
                    // The bitmap is blurred with a value of 95 and used as the panel background.
                    mUserPanelBackground.setImageBitmap(BitmapBlur.blur(getActivity(), bm, 95));
                }
            }

            @Override
            public void onFailed(String url, ImageException ex) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_main_nav_user:
                onLoginClick();
                break;

            case R.id.rl_main_nav_setting:
                showSetting();
                break;

            case R.id.rl_main_nav_feedback:
                showFeedback();
                break;

            case R.id.layout_main_nav_share:
                showShare();
                break;

            case R.id.layout_main_nav_collect:
                showCollect();
                break;

            case R.id.layout_main_nav_history:
                showHistory();
                break;

            case R.id.layout_main_nav_activities:
                showActivities();
                break;

            case R.id.debugmode_text:
                DebugActivity.gotoActivity(getActivity());
                break;

            default:
                break;
        }
    }

    private void showCollect() {
        CollectListActivity.gotoActivity(getActivity());
    }

    private void showShare(){
        ShareHistoryListActivity.gotoActivity(getActivity());
    }

    private void showHistory(){
        ReadHistoryListActivity.gotoActivity(getActivity());
    }

    private void showActivities(){
        AnalyticsHelper.onEvent("settings_page_banner");
        // The config type is parsed as a decimal scheme id, and the config result string fills the
        // intent's parameters.
        String scheme = ConfigManager.getInstance().getActivityConfig().getType();
        // getType must hold a decimal integer; Integer.parseInt throws NumberFormatException
        // otherwise.
        SchemeIntent intent = SchemeFactory.create(Integer.parseInt(scheme));
        String schemeParam = ConfigManager.getInstance().getActivityConfig().getResult();
        intent.parseString(schemeParam);
        // Starts the scheme target from this fragment with request code 0.
        HealthScheme.gotoActivity(this, intent, 0);
    }

    private void showSetting() {
        SettingActivity.gotoActivity(getActivity());
    }

    private void showFeedback() {
        // Feedback opens a web page titled by the feedback string at the configured feedback URL.
        AnalyticsHelper.onEvent("personal_feedback");

        WebActivity.gotoActivity(getActivity(), getString(R.string.feedback), UrlConfig.getFeedbackUrl(), false);
    }
}
