/*
 * Shows a course's chapters as web pages one at a time, with a bottom button that moves through
 * them and marks the course finished on the last one. onCreate reads the course and chapter ids
 * from the launching intent and loads the ordered chapter list from the local course cache. It
 * then restores the chapter index and the learned article list after recreation, and builds the
 * title bar, the button and the WebView. Each button press records the current article id and
 * updates the stored learn state, and the server is told once per course that the course was
 * entered. Clicks in the completion dialog arrive as ClickEvent through EventBus and lead to
 * sharing or leaving. Leaving posts a sticky event that carries the learned article ids back to
 * the chapter list screen.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrovan.health.R;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.widget.CourseFinishAlertDialog;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.health.read.cache.CourseDao;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.read.entity.CourseListEntity;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.share.core.Platform;
import com.evrovan.health.share.core.PlatformActionListener;
import com.evrovan.health.share.core.ShareParams;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * 功能描述: 课程阅读详情页面
 * </pre>
 */
public class CourseReadDetailActivity extends BaseActivity {
    /**
     * Delivered to onEvent through EventBus; clickType is compared against the completion dialog's
     * share and finish constants.
     */
    public static class ClickEvent {
        int clickType;

        public ClickEvent(int type) {
            clickType = type;
        }
    }

    private static final String INTENT_COURSE_ID = "INTENT_COURSE_ID";
    private static final String INTENT_COURSE_TITLE = "intent_course_title";
    private static final String INTENT_CHPTER_ID = "intent_chapter_id";
    private static final String SAVE_STATE_IS_SHOWED_READ_FINISHEDDIALOG =
            "savedInstanceState_is_show_read_finisheddialog";
    /**
     * Written only when the course is already finished and a completion dialog exists; on restore
     * it decides whether that dialog is shown again.
     */
    private static final String SAVE_STATE_IS_SHOWING_READ_FINISHEDDIALOG = "save_state_is_showing_read_finisheddialog";
    // 保存内容
    private static final String SAVE_STATE_ALL_LEARNEDCHAPTERS = "save_state_all_learnedchapters";
    private static final String SAVE_STATE_CUR_CHAPTER_INDEX = "save_state_cur_chapter_index";
    private static final int WEB_SCROLL_MIDDLE = 1;
    private static final int WEB_SCROLL_END = 2;

    private ErrorPageWebView webviewContent;
    private NetErrorView netErrorView;
    private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;
    private LinearLayout courseBottomBar;
    private Button btnNextOrComplete;
    private int mCourseId;
    private int mChapterId;
    /**
     * Position of curChapter within extraChapters; it starts at 0, only the button advances it,
     * and onSaveInstanceState stores it.
     */
    private int mCurChapterIndex;
    private String mTitle;
    private int webScrollPos;

    private TitleBarBuilder titleBuild;
    /**
     * Ordered chapters from CourseDao for the course and chapter ids. When null, the button gets
     * no click handler; when null or empty, no page is loaded.
     */
    private ArrayList<CourseEntity.CourseArticle> extraChapters;
    private CourseEntity.CourseArticle curChapter;
    private ArrayList<Integer> arrayAllLearnedChapters = new ArrayList<Integer>(); // 保存当前所有已学习的文章id列表

    private BaseActivity mActivity;
    private CourseFinishAlertDialog courseFinishAlertDialog;
    private ShareDialog shareDialog;

    private boolean isAnimationing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_course_read_detail);

        initData();
        // Must run after initData, because restoring the index needs extraChapters. It must also
        // run before the title bar, button and WebView are built, because they read curChapter and
        // mCurChapterIndex.
        checkAndShowSavedInstanceData(savedInstanceState);
        initTitleBar((curChapter != null) ? curChapter.title : "");
        initLearnButton();
        initWebviewAndLoadUrl();

        // Lets onEvent receive ClickEvent; the registration is undone at the end of onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as Serializable and cast back to ArrayList when restored.
        outState.putSerializable(SAVE_STATE_ALL_LEARNEDCHAPTERS, arrayAllLearnedChapters);
        outState.putInt(SAVE_STATE_CUR_CHAPTER_INDEX, mCurChapterIndex);

        // 如果已经读完，还需保存当前学完课程的弹窗
        if (isFinishCourseNow() && courseFinishAlertDialog != null) {
            // If this key is never written, getBoolean returns false on restore and no dialog is
            // reopened.
            if (courseFinishAlertDialog.isShowing()) {
                outState.putBoolean(SAVE_STATE_IS_SHOWING_READ_FINISHEDDIALOG, true);

            } else {
                outState.putBoolean(SAVE_STATE_IS_SHOWING_READ_FINISHEDDIALOG, false);
            }

        }
    }

    /**
     * Does nothing on a fresh start with a null bundle. Otherwise it replaces the index-0 chapter
     * chosen in initData: a saved index of 2 with four chapters makes the third chapter current,
     * so the title, button text and first loaded URL all follow it.
     */
    private void checkAndShowSavedInstanceData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        super.onRestoreInstanceState(savedInstanceState);

        arrayAllLearnedChapters = (ArrayList)savedInstanceState.getSerializable(SAVE_STATE_ALL_LEARNEDCHAPTERS);
        mCurChapterIndex = savedInstanceState.getInt(SAVE_STATE_CUR_CHAPTER_INDEX);
        if (extraChapters != null && extraChapters.size() > 0) {
            // The saved index is used directly as a list index, so it must be below the current
            // size of extraChapters.
            curChapter = extraChapters.get(mCurChapterIndex);
        }

        // 如果已经读完，需恢复当前学完课程的弹窗
        if (savedInstanceState.getBoolean(SAVE_STATE_IS_SHOWING_READ_FINISHEDDIALOG)) {
            showLearnFinishAlertDialog();
        }
    }

    // 学习状态 2 表示已学完
    private boolean isFinishCourseNow() {
        return (CourseDao.getLearnState(mCourseId) == 2);
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed and the WebView is destroyed before super.onDestroy runs.
        if (courseFinishAlertDialog != null && courseFinishAlertDialog.isShowing()) {
            courseFinishAlertDialog.dismiss();
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        if (webviewContent != null) {
            webviewContent.destroy();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        // A missing extra leaves either id at -1.
        mCourseId = getIntent().getIntExtra(INTENT_COURSE_ID, -1);
        mTitle = getIntent().getStringExtra(INTENT_COURSE_TITLE);
        mChapterId = getIntent().getIntExtra(INTENT_CHPTER_ID, -1);

        // mCurChapterIndex is still 0 here, so the first chapter of the ordered list is current
        // until a saved index replaces it.
        extraChapters = CourseDao.getOrderedChapters(mCourseId, mChapterId);
        if (extraChapters != null && extraChapters.size() > 0) {
            curChapter = extraChapters.get(mCurChapterIndex);
        }
    }

    private void initLearnButton() {
        courseBottomBar = (LinearLayout)findViewById(R.id.course_bottom_bar);
        btnNextOrComplete = (Button)findViewById(R.id.btn_next_or_complete);
        // Without a chapter list, the button keeps its layout text and gets no click handler.
        if (extraChapters == null) {
            return;
        }

        initLearnButtonText();
        btnNextOrComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the stored state is 2, further presses do nothing;
                // setLearnButtonFinishStlyle also makes the button unclickable.
                if (isFinishCourseNow()) {
                    return;
                }

                uploadDataIfFirstClickLearnButton();
                notifyServiceBeginStudyFromNet();

                if (curChapter != null) {
                    // The current article counts as learned when the button is pressed, before the
                    // index moves on.
                    arrayAllLearnedChapters.add(curChapter.articleId);
                }

                // On the last index, the state goes to 2 and the dialog opens; otherwise the index
                // rises by one and the next chapter loads. With three chapters, presses at index 0
                // and 1 load the second and third chapters, and a press at index 2 completes the
                // course.
                if (checkIfCompleteAndClick()) {
                    setLearnButtonFinishStlyle();
                    showLearnFinishAlertDialog();
                    CourseDao.setLearnState(mCourseId, 2);

                } else {
                    mCurChapterIndex++;
                    refreshNextChapterUI(mCurChapterIndex);
                }
            }
        });
    }

    // 学习状态 0 表示未开始，首次点击后置为 1
    private void uploadDataIfFirstClickLearnButton() {
        if (CourseDao.getLearnState(mCourseId) == 0) {
            CourseDao.setLearnState(mCourseId, 1);
        }
    }

    private void notifyServiceBeginStudyFromNet() {
        // The request is sent only while the course id is absent from the stored list. Success
        // appends the id, so later presses skip the request; a failure leaves the list unchanged,
        // so the next press sends it again.
        if (!isNotifySuccFirstLearnCourse(mCourseId)) {
            Services.getCourseService().enterCourse(mActivity, mCourseId, new ResultCallback<CourseListEntity>() {
                @Override
                public void onSuccess(CourseListEntity entity) {
                    AppPrefs.getInstance().appendHaveCourseNotifySuccess(mCourseId);
                }

                @Override
                public void onFailure(FailedInfo failedInfo) {
                    // 失败时不做处理
                }
            });
        }
    }

 

    private void showLearnFinishAlertDialog() {
        // A new dialog is built on each call, and the field keeps only the newest one for saving
        // and dismissal.
        courseFinishAlertDialog = new CourseFinishAlertDialog(mActivity);
        courseFinishAlertDialog.show();
    }

    /**
     * Returns true when id appears in the stored comma-separated list. For example, a stored value
     * of "3,8" with id 8 splits into "3" and "8", and the second piece matches. An empty or
     * missing value gives false. Each piece goes through Integer.parseInt, so every stored entry
     * must be a plain integer.
     */
    public boolean isNotifySuccFirstLearnCourse(int id) {
        boolean flag = false;
        String temp = AppPrefs.getInstance().getHaveCourseNotifySuccess();
        if (!TextUtils.isEmpty(temp)) {
            String[] indexs = temp.split(",");
            for (int i = 0; i < indexs.length; i++) {
                if (id == Integer.parseInt(indexs[i])) {
                    return true;
                }
            }
        }
        Log.d("devtag", "false");
        return flag;
    }

    /**
     * Used when the course is completed by a press, and when an already finished course opens on
     * its last chapter.
     */
    private void setLearnButtonFinishStlyle() {
        btnNextOrComplete.setText(getString(R.string.is_learn_finish));
        btnNextOrComplete.setBackgroundResource(R.drawable.list_study_button02);
        btnNextOrComplete.setClickable(false); // 禁止点击
    }

    private void initLearnButtonText() {
        // On the last chapter, the button shows the finished style if the course state is already
        // 2, and the complete label otherwise. Any other position shows the next-chapter label.
        if (mCurChapterIndex == extraChapters.size() - 1) {
            if (isFinishCourseNow()) {
                setLearnButtonFinishStlyle();

            } else {
                btnNextOrComplete.setText(getString(R.string.complete));
            }

        } else {
            btnNextOrComplete.setText(getString(R.string.next_chapter));
        }
    }

    /**
     * True only when the current index is the last valid index of extraChapters.
     */
    private boolean checkIfCompleteAndClick() {
        if (mCurChapterIndex == extraChapters.size() - 1) {
            return true;
        }

        return false;
    }

    private void initWebviewAndLoadUrl() {
        // Serves as the WebView's error page; its refresh button and the title bar's right button
        // both call onRefreshClick.
        netErrorView = new NetErrorView(mActivity);
        /**
         * 刷新按钮事件
         */
        netErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
        final ProgressBarController progressBarController =
                new ProgressBarController(mActivity, findViewById(R.id.view_base_webview_progress),
                        findViewById(R.id.progress_rl));
        progressBarController.setDuration(10000); // 设置10s进度条时长

        webviewContent = (ErrorPageWebView)findViewById(R.id.webview_course_read_detail);

        webviewContent.initErrorPage(netErrorView);
        webviewContent.setWebChromeClient(new BrowserChromeClient(mActivity, progressBarController));
        webviewContent.setCustomWebViewClient(new CustomWebViewClient() {

            // Returning true stops the navigation and resets the progress bar. This happens when
            // the WebView or activity reference is null or no network is available; otherwise the
            // base client decides.
            @Override
            protected boolean shouldInterceptUrl(SWebView view, String url) {
                SogouLog.error("devtag", "interruptShouldOverrideUrlLoading = " + url);
                if (webviewContent == null) {
                    progressBarController.reset();
                    return true;
                }

                if (mActivity == null) {
                    progressBarController.reset();
                    return true;
                }

                // 检查网络
                if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                    // 没网络
                    Toast.makeText(mActivity, getResources().getString(R.string.network_no_alert), Toast.LENGTH_SHORT)
                            .show();
                    progressBarController.reset();
                    return true;
                }

                return super.shouldInterceptUrl(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SogouLog.error("devtag", "onReceivedError errorCode = " + errorCode);
                SogouLog.error("devtag", "onReceivedError description = " + description);
                SogouLog.error("devtag", "onReceivedError failingUrl = " + failingUrl);
                // Switches the error page to its network-error style and stops the progress bar
                // before the base client handles the error.
                netErrorView.setNetErrorStyle();
                progressBarController.reset();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Cancelling stops the load, so a page with a certificate error is not shown, and no
            // error style is set here.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SogouLog.log("devtag", "onPageStarted url = " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SogouLog.log("devtag", "onPageFinished url = " + url);
            }
        });

        // Nothing is loaded when there is no chapter, so the WebView stays blank.
        if (curChapter != null) {
            webviewContent.loadUrl(UrlConfig.getPureUrl(curChapter.url));
        }
    }

    /**
     * Without network, only a toast is shown. When the error page is visible, it is hidden and the
     * current chapter's URL is loaded, which needs curChapter to be non-null; otherwise the
     * current page is reloaded.
     */
    private void onRefreshClick() {
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            ToastUtils.show(this, R.string.network_no_alert);
            return;
        }
        if (webviewContent.isShowErrorPage()) {
            webviewContent.hideErrorPageIfNeeded(0);
            webviewContent.loadUrl(UrlConfig.getPureUrl(curChapter.url));
        } else {
            webviewContent.reload();
        }
    }

    /**
     * The caller has already advanced mCurChapterIndex. It stays below the list size because the
     * last index takes the completion branch and never reaches here. With no chapters, nothing
     * changes.
     */
    private void refreshNextChapterUI(int index) {
        if (extraChapters != null && extraChapters.size() > 0) {
            curChapter = extraChapters.get(index);

            setNextChapterLearnButtonText(index);
            if (mTitleBar != null) {
                mTitleBar.getViewMiddle().setText(curChapter.title);
            }
            webviewContent.loadUrl(UrlConfig.getPureUrl(curChapter.url));
        }
    }

    /**
     * Unlike initLearnButtonText, it does not check the stored learn state. It is reached only
     * after a press on a course that was not yet finished.
     */
    private void setNextChapterLearnButtonText(int index) {
        if (index == extraChapters.size() - 1) {
            btnNextOrComplete.setText(getString(R.string.complete));
        } else {
            btnNextOrComplete.setText(getString(R.string.next_chapter));
        }
    }

    /**
     * Puts the three extras that initData reads back and starts this screen from the given
     * context.
     */
    public static void gotoActivity(Context context, @NonNull int courseId, @NonNull String title, @NonNull int chapterId) {
        Intent intent = new Intent(context, CourseReadDetailActivity.class);
        intent.putExtra(INTENT_COURSE_ID, courseId);
        intent.putExtra(INTENT_COURSE_TITLE, title);
        intent.putExtra(INTENT_CHPTER_ID, chapterId);
        context.startActivity(intent);
    }

    /**
     * The title starts as the current chapter's title; refreshNextChapterUI later rewrites the
     * middle text view for each new chapter.
     */
    private void initTitleBar(String title) {
        mTitleBar = (TitleBar<SImageButton, STextView, SImageButton>)findViewById(R.id.titlebar);
        titleBuild = new TitleBarBuilder(this, mTitleBar);
        titleBuild.showBackButton().setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).setRightImageButton(R.drawable.read_detail_btn_bottom_refresh_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        }).setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // The event is posted as sticky after super.onBackPressed. It carries the course id and
        // the learned article ids, and EventBus keeps it for a subscriber that registers later.
        super.onBackPressed();
        // 回传告诉上一个页面一些数据
        EventBus.getDefault()
                .postSticky(new CourseChapterListActivity.ChapterCheckEvent(mCourseId, arrayAllLearnedChapters));
    }

    /**
     * EventBus calls this by method name for each posted ClickEvent while the activity is
     * registered. Share opens the share dialog and finish leaves the screen. Afterwards the event
     * is removed from EventBus's sticky store, so it is not delivered again.
     */
    public void onEvent(ClickEvent event) {
        if (event.clickType == CourseFinishAlertDialog.SHARE_CLICK) {
            showShareDialog();
        } else if (event.clickType == CourseFinishAlertDialog.FINISH_CLICK) {
            exit();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * The share text adds the course title from the intent to a default string, and the share link
     * carries the course id as a query parameter.
     */
    private void showShareDialog() {
        ShareParams shareParams = new ShareParams();
        shareParams.setTitle(mActivity.getString(R.string.app_name));
        shareParams.setText(getString(R.string.course_share_default) + mTitle);
        shareParams.setUrl("http://appsearch.example/wxpage/healthbook_course_share.php?id=" + mCourseId);
        shareParams.setImageUrl("http://static.example/healthbook/icon/health_topic.jpg");
        shareParams.setFromWapDialogShare(true);
        shareDialog = new ShareDialog.Builder<>(mActivity, shareParams).setOnBeforeCopyLinkClickListener(true, null)
                .setOnPlatformShareActionListener(new ShareListener()).build();
        shareDialog.show();
    }

    /**
     * Every outcome except onSelected closes the share dialog; only a successful share also leaves
     * the screen through exit.
     */
    public class ShareListener implements PlatformActionListener {

        @Override
        public void onSelected(Platform platform, int action) {

        }

        /**
         * 分享成功
         */
        @Override
        public void onComplete(Platform platform, int actionceshi, HashMap<String, Object> result) {
            SogouLog.print("share to " + platform.getName() + ", success");
            ToastUtils.show(HealthApplication.getInstance(), com.evrovan.health.R.string.share_success);
            dissmissShareDialog();
            exit();
        }

        /**
         * 取消分享
         */
        @Override
        public void onCancel(Platform platform, int action) {
            SogouLog.print("share to " + platform.getName() + ", cancel");
            dissmissShareDialog();
        }

        /**
         * 分享错误
         */
        @Override
        public void onError(Platform platform, int action, int errorcode, String msg) {
            SogouLog.print("share to " + platform.getName() + ", error, code = " + errorcode + ", messageg = " + msg);
            dissmissShareDialog();
        }

        @Override
        public void onException(Platform platform, int position, Throwable throwable) {
            SogouLog.print("share to " + platform.getName() + ", ex, ex = " + throwable);
            dissmissShareDialog();
        }
    }

    /**
     * 退出当前页面
     */
    public void exit() {
        // Skipped when isFinishOrDestroy reports true. Otherwise onBackPressed posts the
        // learned-chapters event, and finish then ends the activity.
        if (!isFinishOrDestroy()) {
            onBackPressed();
            finish();
        }
    }

    private void dissmissShareDialog() {
        // Dismisses only a share dialog that exists and is showing, and only while the activity is
        // not finishing or destroyed.
        if (!isFinishOrDestroy() && shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }
}
