/*
 * Runs the comment editor. A caller starts it through gotoActivityForResult, and the intent fills
 * in the title, the hint and any unsent draft. The user types text mixed with face images picked
 * from a grid shown in a PopupWindow. A global-layout listener works out whether the keyboard is
 * visible, and how tall it is, from the window's visible frame; the pending flags let face-panel
 * changes wait until the keyboard has actually appeared or gone. Submit passes the text to
 * CyanSdkWrapper with a CommentSubmitListener, which calls back into dismissLoadingDlg,
 * handleCySubmitFailed and doExit.
 */
package com.evrovan.health.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseActivity;
import com.evrovan.health.base.adapter.BaseViewHolder;
import com.evrovan.health.base.adapter.EasyListAdapter;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.widget.CustomEditText;
import com.evrovan.health.base.widget.LengthLimitWatcher;
import com.evrovan.health.base.widget.LoadingDialog;
import com.evrovan.health.read.CyanSdkWrapper;
import com.evrovan.health.read.ExpressionHelper;
import com.evrovan.health.utils.ClickUtils;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SButton;
import com.evrovan.widget.SGridView;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.STextView;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.taltevel.common.util.CollectionUtils;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.StatusBarUtils;
import com.taltevel.common.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 功能描述：评论内容编辑页面<br>
 */
public class CommentWriteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result codes for the caller's onActivityResult: SUBMIT after a successful post, and CANCEL,
     * with the current text under RESPONSE_INTENT_KEY_COMMENT, after cancel, back or a tap on the
     * blank area.
     */
    public static final int RESPONSE_CODE_SUBMIT = 1001;
    public static final int RESPONSE_CODE_CANCEL = 1002;
    public static final String RESPONSE_INTENT_KEY_COMMENT = "unfinish-comment";

    public static final String INTENT_KEY_TITLE = "title";
    public static final String INTENT_KEY_SID = "sid";
    public static final String INTENT_KEY_TOPICID = "topicid";
    public static final String INTENT_KEY_REPLYID = "replyid";
    public static final String INTENT_KEY_HINT = "hint";
    /**
     * Draft extra written only by gotoActivityForResult and read by parseIntent.
     */
    private static final String INTENT_KEY_LAST_UNSUBMIT_COMMENT = "last-unsubmit-comment";
    /**
     * Bundle key for the text saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String INTENT_KEY_SAVE_COMMENT_TEXT = "save-comment-text";

    /**
     * Maximum comment length in LengthLimitWatcher's units; it is used both by the watcher and by
     * the check before a face is inserted.
     */
    private static final int EDIT_TEXT_MAX_LENGTH = 2000;
    /**
     * Room a face needs before it can be inserted: with 1997 units used only 3 remain, which is
     * below 4, so the too-long toast shows instead.
     */
    private static final int FACE_VALUE_MAX_LENGTH = 4;
    private CustomEditText mEdit;
    private SGridView mGvFace;
    private SImageView mIvInsertFace;
    private SButton mBtnCancel;
    private SButton mBtnSubmit;
    private View mViewRoot;

    private View mViewCover;
    private ExpressionHelper mFaceManager;
    /**
     * Side of each inserted face image in pixels, 1.5 times the width of one CJK character in the
     * edit's paint, so faces scale with the text size.
     */
    int mImageSpanSize;
    private View mViewWindowRoot;
    private View mViewBlank;
    private STextView mTvTitle;
    private PopupWindow mPopWindow;
    /**
     * Height actually used for the face panel; onShowFacesClick replaces the default with the
     * larger of mKeyboardHeight and mMinPopHeight.
     */
    private int mPopHeight;
    /**
     * Zero until the grid adapter is first built in initGridViewIfNessesary.
     */
    private int mMinPopHeight;
    private long mTopicId;
    private long mReplyId;
    private String mSid;
    private Handler mHandler = new Handler();
    private LoadingDialog mLoadingDlg;
    /**
     * Package-private so that CommentSubmitListener and LoginRetryCallback can reach the wrapper
     * for submits and retries.
     */
    CyanSdkWrapper mCyManager;
    /**
     * Last covered height seen while the keyboard was up; it is not reset when the keyboard hides
     * and stays 0 until the keyboard first shows.
     */
    private int mKeyboardHeight;
    private boolean mKeyboardVisable = false;
    /**
     * Requests handled on the next layout pass: show the panel once the keyboard is up, dismiss it
     * once the keyboard is gone, or show it with the cover once the keyboard is gone.
     */
    private boolean mIsPendingOpen = false;
    private boolean mIsPendingClose = false;
    private boolean mIsPendingOpenWithCover = false;

    /**
     * 使用activity的方式，显示评论页面。<br>
     *
     * @param parent      父activity
     * @param sid         评论所属的新闻sid
     * @param topicId     评论所属的新闻topicId，如果为0，则根据sid再加载一次
     * @param replyId     所要回复的评论id，为0代表新评论
     * @param title       评论所属的新闻标题，用于展示
     * @param hint        输入框默认显示的引导文字
     * @param lastComment 上次填写了但还未提交的评论，为空则重写填写
     * @param requestCode 用于onActivityResult的识别码
     */
    public static void gotoActivityForResult(Activity parent, String sid, long topicId, long replyId, String title,
                                             String hint, CharSequence lastComment, int requestCode) {
        Intent intent = new Intent(parent, CommentWriteActivity.class);
        intent.putExtra(INTENT_KEY_TITLE, title);
        intent.putExtra(INTENT_KEY_SID, sid);
        intent.putExtra(INTENT_KEY_TOPICID, topicId);
        intent.putExtra(INTENT_KEY_REPLYID, replyId);
        intent.putExtra(INTENT_KEY_HINT, hint);
        intent.putExtra(INTENT_KEY_LAST_UNSUBMIT_COMMENT, lastComment);
        parent.startActivityForResult(intent, requestCode);
        // Fade-in for the entering editor; doExit uses the same transition when finishing.
        parent.overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_comment_write);
        // initView must come first because parseIntent and initTextWatcher use its views, and
        // mFaceManager must exist before parseIntent turns the draft's face codes into images.
        initView();
        mFaceManager = new ExpressionHelper(this);
        mCyManager = new CyanSdkWrapper(this);
        parseIntent();
        initTextWatcher();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            CharSequence text = savedInstanceState.getCharSequence(INTENT_KEY_SAVE_COMMENT_TEXT);
            if(!TextUtils.isEmpty(text)) {
                // Runs after onCreate, so the restored text replaces any draft parseIntent set;
                // faces are re-applied through replaceExpressions.
                mEdit.setText(mFaceManager.replaceExpressions(text));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onEvent(isReply() ? "reading_reviews_reply_pv" : "reading_reviews_publish_pv");
    }

    @Override
    protected void onDestroy() {
        // Dismisses the face panel before teardown so that it is not left showing over a finishing
        // activity.
        if(mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored for empty text, so a restore then leaves the edit as parseIntent left
        // it.
        if(!TextUtils.isEmpty(mEdit.getText())) {
            outState.putCharSequence(INTENT_KEY_SAVE_COMMENT_TEXT, mEdit.getText());
        }
    }

    private void initView() {
        mViewRoot = findViewById(R.id.ll_read_comment_write_root);
        mViewWindowRoot = findViewById(R.id.ll_read_comment_write_window_root);
        mViewBlank = findViewById(R.id.view_read_comment_write_blank);
        mViewCover = findViewById(R.id.view_read_comment_write_cover);
        mTvTitle = (STextView) findViewById(R.id.tv_read_comment_write_title);
        // edit
        mEdit = (CustomEditText) findViewById(R.id.edit_read_comment_write);
        mIvInsertFace = (SImageView) findViewById(R.id.iv_read_comment_write_face);
        // bottom buttons
        mBtnCancel = (SButton) findViewById(R.id.btn_read_comment_write_cancel);
        mBtnSubmit = (SButton) findViewById(R.id.btn_read_comment_write_submit);
        // pop window
        View popView = getLayoutInflater().inflate(R.layout.pop_comment_face, null);
        mGvFace = (SGridView) popView.findViewById(R.id.gv_read_comment_face);
        // Only the starting size; each show in onShowFacesClick sets the height again.
        mPopHeight = getResources().getDimensionPixelSize(R.dimen.read_comment_inputface_def_height);

        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, mPopHeight);
        mImageSpanSize = (int) (mEdit.getPaint().measureText("国") * 1.5);

        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping into the edit closes the face panel so the keyboard can take its place.
                if(mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
            }
        });
        mEdit.setOnBackKeyPressedListener(new CustomEditText.OnBackKeyPressedListener() {
            @Override
            public boolean onBackKeyPressed() {
                // With the panel open, back either hides the keyboard and lets the layout listener
                // dismiss the panel once the keyboard is gone, or dismisses the panel at once.
                // Returning true keeps the key from cancelling the editor.
                if(mPopWindow.isShowing()) {
                    if(mKeyboardVisable) {
                        mIsPendingClose = true;
                        StatusBarUtils.hideSoftInput(CommentWriteActivity.this, mEdit);
                    } else {
                        mPopWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        mViewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mViewRoot.getWindowVisibleDisplayFrame(r);
                // Part of the root view hidden below the visible frame, taken as the keyboard when
                // over 100 px: a root of 1920 with a frame bottom of 1100 gives 820, so the
                // keyboard counts as visible and 820 is stored as its height.
                int heightDiff = mViewRoot.getRootView().getHeight() - r.bottom;
                SogouLog.debug("height diff = " + heightDiff);
                if(heightDiff > 100) {
                    mKeyboardVisable = true;
                    mKeyboardHeight = heightDiff;
                    // Deferred show asked for by onShowFacesClick when it had to raise the
                    // keyboard first.
                    if(mIsPendingOpen) {
                        mPopWindow.showAtLocation(mViewRoot, Gravity.BOTTOM, 0, 0);
                        mIsPendingOpen = false;
                    }
                } else {
                    // keyboard dismissed
                    mKeyboardVisable = false;
                    // A pending close is handled before open-with-cover when both are set.
                    if(mIsPendingClose) {
                        mPopWindow.dismiss();
                        mIsPendingClose = false;
                    } else if(mIsPendingOpenWithCover) {
                        // The cover fills the gap the keyboard left, sized to the panel height in
                        // onShowFacesClick.
                        mViewCover.setVisibility(View.VISIBLE);
                        mPopWindow.showAtLocation(mViewRoot, Gravity.BOTTOM, 0, 0);
                        mIsPendingOpenWithCover = false;
                    }
                }
            }
        });
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismiss path, so the cover and the face icon are reset however the
                // panel closes.
                mViewCover.setVisibility(View.GONE);
                mIvInsertFace.setImageResource(R.drawable.comment_expression_ic01);
            }
        });
        mViewBlank.setOnClickListener(this);
        mIvInsertFace.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        ClickUtils.setClickListener(mBtnSubmit, this);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        mSid = intent.getStringExtra(INTENT_KEY_SID);
        // A topic id of 0 makes submitComment resolve the topic by sid, and a reply id of 0 marks
        // a new comment for isReply.
        mTopicId = intent.getLongExtra(INTENT_KEY_TOPICID, 0l);
        mReplyId = intent.getLongExtra(INTENT_KEY_REPLYID, 0l);
        String title = intent.getStringExtra(INTENT_KEY_TITLE);
        String hint = intent.getStringExtra(INTENT_KEY_HINT);
        CharSequence commentGuid = intent.getCharSequenceExtra(INTENT_KEY_LAST_UNSUBMIT_COMMENT);
        mTvTitle.setText(title);
        mEdit.setHint(hint);
        // The draft is shown with faces as images and the cursor at its end.
        if(!TextUtils.isEmpty(commentGuid)) {
            mEdit.setText(mFaceManager.replaceExpressions(commentGuid));
            mEdit.setSelection(mEdit.length());
        }
    }

    private void initTextWatcher() {
        // Subclasses the watcher so that each change runs the watcher's own handling first and
        // then refreshes the submit button.
        mEdit.addTextChangedListener(new LengthLimitWatcher(mEdit, EDIT_TEXT_MAX_LENGTH,
                new LengthLimitWatcher.LengthLimitCallback() {
                    @Override
                    public void onLimitExceeded() {
                        ToastUtils
                                .show(CommentWriteActivity.this,
                                        getString(R.string.read_comment_input_too_long_tip,
                                                String.valueOf(EDIT_TEXT_MAX_LENGTH)));
                    }
                }) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                refreshSubmitBtnState();
            }
        });
        // Sets the first button state, because parseIntent may have set text before the watcher
        // was attached.
        refreshSubmitBtnState();
    }

    private void refreshSubmitBtnState() {
        int inputLength = mEdit.getText().length();
        // Enabled only when at least one character is present, and the text colour switches
        // between two resources with it.
        mBtnSubmit.setEnabled(inputLength > 0);
        mBtnSubmit.setTextColor(getResources().getColor(inputLength > 0 ? R.color.text_383838 : R.color.text_adadad));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the face panel is open, a key press closes it and is not passed on to the
        // superclass.
        if(mPopWindow.isShowing()) {
            mPopWindow.dismiss();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_read_comment_write_cancel:
                onCancelClick();
                break;
            case R.id.btn_read_comment_write_submit:
                onSubmitClick();
                break;
            // A tap on the blank area outside the editor counts as cancel.
            case R.id.view_read_comment_write_blank:
                onCancelClick();
                break;
            case R.id.iv_read_comment_write_face:
                onShowFacesClick();
                break;
            default:
        }
    }

    private void onShowFacesClick() {
        if(!mPopWindow.isShowing()) {
            initGridViewIfNessesary();
            // Keyboard 820 with a grid minimum of 600 gives 820, so the panel covers the keyboard
            // area exactly; before the keyboard has ever shown, mKeyboardHeight is 0 and the grid
            // minimum is used.
            mPopHeight = Math.max(mKeyboardHeight, mMinPopHeight);
            mPopWindow.setHeight(mPopHeight);
            mViewCover.getLayoutParams().height = mPopHeight;
            mViewCover.requestLayout();
            // A panel no taller than the keyboard sits where the keyboard was, so it shows now if
            // the keyboard is up, or else raises the keyboard and shows on the next layout.
            if(mPopHeight <= mKeyboardHeight) {
                if(mKeyboardVisable) {
                    mPopWindow.showAtLocation(mViewRoot, Gravity.BOTTOM, 0, 0);
                } else {
                    StatusBarUtils.showSoftInput(this, mEdit);
                    mIsPendingOpen = true;
                }
            } else {
                // A panel taller than the keyboard needs the keyboard gone and the cover filling
                // the space, so a visible keyboard is hidden first and the show waits for the
                // layout pass that sees it gone.
                if(mKeyboardVisable) {
                    StatusBarUtils.hideSoftInput(this, mEdit);
                    mIsPendingOpenWithCover = true;
                } else {
                    mViewCover.setVisibility(View.VISIBLE);
                    mPopWindow.showAtLocation(mViewRoot, Gravity.BOTTOM, 0, 0);
                }
            }
            mIvInsertFace.setImageResource(R.drawable.comment_expression_ic02);
        } else {
            // Closing the panel returns to typing, so the keyboard is raised if it is not already
            // up.
            mPopWindow.dismiss();
            if(!mKeyboardVisable) {
                StatusBarUtils.showSoftInput(this, mEdit);
            }
            mIvInsertFace.setImageResource(R.drawable.comment_expression_ic01);
        }
    }

    private void initGridViewIfNessesary() {
        // The adapter is built on first use only, and the minimum height is worked out right after
        // setAdapter because it depends on the adapter's count.
        if(mGvFace.getAdapter() == null) {
            FaceGridAdapter adapter = new FaceGridAdapter(this, mFaceManager.getFaces());
            mGvFace.setAdapter(adapter);
            mMinPopHeight = calcMinFaceGridViewHeight();
            SogouLog.debug("softinput, pop min height = " + mMinPopHeight);
        }
    }

    private int calcMinFaceGridViewHeight() {
        // Takes the first face's icon height for every row.
        int iconHeight = ((ExpressionHelper.FaceEntry) mFaceManager.getFaces().get(0)).icon.getHeight();
        int faceCount = mGvFace.getAdapter().getCount();
        int columns = getResources().getInteger(R.integer.read_comment_face_columns_count);
        // Rows by ceiling division: 23 faces in 7 columns gives 3 full rows plus 1 partial, so 4.
        int rows = faceCount / columns;
        if(faceCount % columns > 0) {
            rows += 1;
        }
        int vSpacing = getResources().getDimensionPixelSize(R.dimen.read_comment_inputface_grid_vertical_spacing);
        // Icons plus the gaps between rows, then padding and margins: 4 rows of 60 px with 10 px
        // spacing gives 240 + 30 = 270 before padding and margins.
        int total = iconHeight * rows + vSpacing * (rows - 1) + mGvFace.getPaddingTop();
        total += mGvFace.getPaddingBottom();
        // The cast requires the grid's layout params to be MarginLayoutParams; other params would
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mGvFace.getLayoutParams();
        total += lp.topMargin + lp.bottomMargin;
        return total;
    }

    /**
     * Fills the face grid from the face list, treating the final entry as a delete key rather than
     * a face.
     */
    private class FaceGridAdapter extends EasyListAdapter<ExpressionHelper.FaceEntry> {

        public FaceGridAdapter(Context context, List<ExpressionHelper.FaceEntry> items) {
            super(context, items);
        }

        @Override
        protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
            return new BaseViewHolder(context, parent, R.layout.adapter_read_comment_face) {
                @Override
                public void onBindViewHolder(final int position) {
                    final ExpressionHelper.FaceEntry face =
                            (ExpressionHelper.FaceEntry) FaceGridAdapter.this.getItem(position);
                    ImageView iv = (ImageView) get(R.id.iv_comment_face_list);
                    iv.setImageBitmap(face.icon);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // the last cell acts as the delete key
                            if(position == FaceGridAdapter.this.getCount() - 1) {
                                delClickOnEditText();
                            } else {
                                insertFaceIntoEditText(face);
                            }
                        }
                    });
                }
            };
        }
    }

    private void insertFaceIntoEditText(ExpressionHelper.FaceEntry faceEntry) {
        // Remaining room measured with LengthLimitWatcher.getTextLength, checked before anything
        // is inserted.
        int leftLimit = EDIT_TEXT_MAX_LENGTH - LengthLimitWatcher.getTextLength(mEdit.getText());
        if(leftLimit < FACE_VALUE_MAX_LENGTH ) {
            ToastUtils.show(this,
                    getString(R.string.read_comment_input_too_long_tip, String.valueOf(EDIT_TEXT_MAX_LENGTH)));
            return;
        }
        // The face's code stays in the text as characters and the ImageSpan only draws over them,
        // so toString and the length count still see the code.
        ImageSpan imageSpan = new ImageSpan(this, faceEntry.icon);
        // Scales the icon to a square of mImageSpanSize so that it matches the text size.
        imageSpan.getDrawable().setBounds(0, 0, mImageSpanSize, mImageSpanSize);
        SpannableString spannableString = new SpannableString(faceEntry.code);
        spannableString.setSpan(imageSpan, 0, faceEntry.code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Inserts at the cursor; a cursor at the end, or a negative one when there is no
        // selection, makes it append instead.
        int index = mEdit.getSelectionStart();
        if(index >= 0 && index < mEdit.getEditableText().length()) {
            // insert faces
            mEdit.getEditableText().insert(index, spannableString);
        } else {
            mEdit.append(spannableString);
        }
    }

    private void delClickOnEditText() {
        // A synthetic DEL key event flagged as coming from the soft keyboard, so the edit handles
        // it like the keyboard's backspace.
        KeyEvent delEvent = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        mEdit.dispatchKeyEvent(delEvent);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through cancel so the current text is returned to the caller.
        onCancelClick();
    }

    private void onCancelClick() {
        Intent data = new Intent();
        // Returns the current text even when it is empty, so the caller can pass it back later as
        // lastComment.
        data.putExtra(RESPONSE_INTENT_KEY_COMMENT, mEdit.getText());
        setResult(RESPONSE_CODE_CANCEL, data);
        exit();
    }

    private void onSubmitClick() {
        Editable editable = mEdit.getText();
        // The analytics event records whether any ImageSpan is present and is sent before the
        // network check, so offline attempts are counted too.
        boolean hasIcon = hasFaces(editable);

        String comment = editable.toString();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", hasIcon ? "hasfaces" : "nofaces");
        AnalyticsHelper.onEventWithParams(isReply() ? "reading_reviews_reply_send" : "reading_reviews_publish_send", map);
        if(!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showRes(this, R.string.network_no_alert);
        } else if(!TextUtils.isEmpty(comment)) {
            StatusBarUtils.hideSoftInput(this, mEdit);
            submitComment(mSid, mTopicId, mReplyId, comment);
        }
    }

    private boolean hasFaces(Spannable editable) {
        ImageSpan[] imageSpans = editable.getSpans(0, editable.length(), ImageSpan.class);
        return CollectionUtils.isNotEmpty(imageSpans);
    }

    private void exit() {
        // With the keyboard up the editor finishes at once; otherwise the window root slides out,
        // finish waits for the animation, and the panel is dismissed with its own style.
        if(mKeyboardVisable) {
            doExit();
        } else {
            Animation superOut = AnimationUtils.loadAnimation(this, R.anim.read_comment_out_to_bottom);
            // Holds the end position so the view stays hidden until finish.
            superOut.setFillAfter(true);
            superOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    doExit();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mViewWindowRoot.startAnimation(superOut);
            if(mPopWindow.isShowing()) {
                mPopWindow.setAnimationStyle(R.style.ReadCommentGridFaceStyle);
                mPopWindow.dismiss();
            }
        }
    }

    /**
     * Package-private so CommentSubmitListener can close the editor after a successful post.
     */
    final void doExit() {
        finish();
        overridePendingTransition(R.anim.fade_in, 0);
    }

    public void submitComment(String sid, long topicId, long replyId, String comment) {
        showLoadingDlg();
        // A topic id of 0 makes the wrapper look the topic up by sid first; either path reports to
        // a new CommentSubmitListener that carries the same arguments for a possible retry.
        if(topicId == 0) {
            mCyManager.loadTopicAndSubmit(sid, replyId, comment, new CommentSubmitListener(this, topicId,
                    sid, replyId, comment));
        } else {
            mCyManager.submitComment(topicId, replyId, comment, new CommentSubmitListener(this, topicId,
                    sid, replyId, comment));
        }
    }

    private void showLoadingDlg() {
        if(mLoadingDlg == null) {
            // Created lazily and dropped on dismiss, so each submit gets a new dialog.
            mLoadingDlg = new LoadingDialog(this, mHandler);
        }
        mLoadingDlg.showLoading();
    }

    final void dismissLoadingDlg() {
        if(mLoadingDlg != null) {
            mLoadingDlg.dismissLoading();
            // Nulling the field makes repeated dismiss calls from the listener or the retry
            // callback do nothing.
            mLoadingDlg = null;
        }
    }

    final void handleCySubmitFailed(CyanException e) {
        // Shows the wrapper's message for the exception as a toast, and the editor stays open so
        // the user can submit again.
        ToastUtils.show(this, mCyManager.getErrorMessage(e));
    }

    private boolean isReply() {
        // Only a positive reply id counts as a reply; 0 marks a new comment.
        return mReplyId > 0;
    }
}
