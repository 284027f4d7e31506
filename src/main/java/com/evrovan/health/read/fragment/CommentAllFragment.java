/*
 * Shows the full comment list for the item named by the "sid" argument inside a web view hosted by
 * ReadDetailActivity. onCreateView reads the sid, builds the web view with an error page, a
 * progress bar, an offline check on navigation and a "JSInvoker" script bridge, then loads the
 * comments URL. The fragment's resume, pause and destroy calls are passed on to the web view.
 * Writing a comment and refreshCommentAsync both go through the hosting activity's comment
 * controller, and back press asks the activity to switch back to its read fragment.
 */
package com.evrovan.health.read.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.JSInvokerFactory;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.health.read.CommentManager;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.widget.SWebView;
import com.web.chrome.WebChromeClientBinder;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

public class CommentAllFragment extends ReadDetailActivity.AbsReadDetailFragment implements View.OnClickListener {

    private View mLayoutView;

    private ErrorPageWebView mWebView;
    private View mLlWriteComment;

    private String mSid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are not resolved against a
        // container; the view is returned and attached by the fragment framework.
        mLayoutView = inflater.inflate(R.layout.fragment_read_comment_all, null, false);

        // Must run before initView, which builds the URL from mSid; getArguments() must not be
        // null here or getString throws a NullPointerException.
        parseBundle(getArguments());

        initView();

        return mLayoutView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the web view's state in step with the fragment lifecycle.
        mWebView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mWebView.pause();
    }

    @Override
    public void onDestroy() {
        // The web view is torn down before the base class, and the field is cleared so the
        // fragment no longer holds the destroyed view.
        mWebView.destroy();
        mWebView = null;

        super.onDestroy();
    }

    private void parseBundle(Bundle bundle) {
        mSid = bundle.getString("sid");
    }

    private void initView() {
        // Must come before loadUrl below, since initWebView is what assigns mWebView.
        initWebView();

        mLlWriteComment = mLayoutView.findViewById(R.id.ll_read_comment_all_write_comment);
        mLlWriteComment.setOnClickListener(this);

        String url = UrlConfig.getCommentsUrl(mSid);
        mWebView.loadUrl(url);
    }

    private void initWebView() {
        final NetErrorView netErrorView = new NetErrorView(getActivity());
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });

        // The controller gets this layout's progress bar and its container and is handed to the
        // chrome client below.
        ProgressBarController progressBarController = new ProgressBarController(getActivity(), mLayoutView.findViewById(R.id.view_base_webview_progress), mLayoutView.findViewById(R.id.progress_rl));

        mWebView = (ErrorPageWebView) mLayoutView.findViewById(R.id.webview_read_comment_all);
        mWebView.initErrorPage(netErrorView);
        // Returns true, which intercepts the navigation and shows a short toast, only when no
        // network is available; online it returns false and the page loads as usual.
        mWebView.setCustomWebViewClient(new CustomWebViewClient() {
            @Override
            protected boolean shouldInterceptUrl(SWebView view, String url) {
                // 检测网络，未联网则弹框提醒
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.network_no_alert), Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        // The binder is created only for its effect on mWebView; the anonymous subclass adds no
        // overrides. Both casts require the host activity to be a BaseActivity.
        new WebChromeClientBinder(getActivity(), mWebView, new BrowserChromeClient((BaseActivity) getActivity(), progressBarController) {

        });

        // Exposes the invoker to the page's scripts under the global name "JSInvoker".
        mWebView.addJavascriptInterface(
                JSInvokerFactory.createInstance((BaseActivity) getActivity(), mWebView), "JSInvoker");
    }

    @Override
    public String getTitle() {
        return getString(R.string.read_comment_all);
    }

    @Override
    public void onRefreshClickInTitleBar() {
        onRefreshClick();
    }

    @Override
    public void onBackPressed() {
        ((ReadDetailActivity)getActivity()).switchToReadFragment();
    }

    @Override
    protected void doTrackPv() {
        AnalyticsHelper.onEvent("reading_allreviews_pv");
    }

    @Override
    public void onClick(View v) {
        // Only the write-comment view is registered with this listener, so other ids fall through.
        switch (v.getId()) {
            case R.id.ll_read_comment_all_write_comment:
                onWriteCommentClick();
                break;
        }
    }

    private void onWriteCommentClick() {
        AnalyticsHelper.onEvent("reading_allreviews_input");
        // Passes the current sid to the activity's comment controller.
        getCyController().comment(mSid);
    }

    private void onRefreshClick() {
        // A false result means no refresh took place, and the same no-network toast as above is
        // shown.
        if (!mWebView.tryRefresh("")) {
            ToastUtils.show(this, R.string.network_no_alert);
        }
    }

    /**
     * Asks the comment controller to refresh the comment block rendered in this fragment's web
     * view.
     */
    public void refreshCommentAsync() {
        getCyController().refreshBlockComment(mWebView);
    }

    /**
     * 取得CY评论系统控制器
     *
     * @return CY评论系统控制器
     */
    private CommentManager getCyController() {
        // Null when the fragment is not attached; otherwise the host must be a ReadDetailActivity
        // for the cast.
        return getActivity() == null ? null : ((ReadDetailActivity) getActivity()).getCyCommentController();
    }
}
