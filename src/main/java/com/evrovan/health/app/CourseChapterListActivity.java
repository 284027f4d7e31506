/*
 * Shows one course's chapter list with a header image, learner count, learn button and share
 * action. onCreate reads the course id and title from the intent, builds the views, registers with
 * EventBus and loads the course. When a network is available, the course is fetched from the
 * course service; on failure or offline it is read from CourseDao instead. Chapter rows carry
 * check boxes tagged with article ids. A ChapterCheckEvent marks chapters learned in CourseDao and
 * ticks the matching boxes. The learn button's style is recomputed from the DAO's learn state
 * after each change.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.read.cache.CourseDao;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.share.DefaultSharePlatformActionListener;
import com.evrovan.health.share.ShareDialog;
import com.evrovan.health.share.core.ShareParams;
import com.evrovan.health.utils.AppUtils;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.imagecache.ImageLoader;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * 课程详情页面
 */
public class CourseChapterListActivity extends BaseActivity {
    /**
     * Extra keys written by gotoActivity and gotoActivityForResult and read back in init.
     */
    private static final String INTENT_COURSE_ID = "intent_course_id";
    private static final String INTENT_COURSE_TITLE = "intent_course_title";

    /**
     * -1 when the launching intent has no course id extra.
     */
    private int mCourseId;
    private ImageView imageTopLogo;
    private TextView learnNum;
    private TextView share;

    private Button startLearnBtn;
    private String mCourseTitle;

    private View loadingView;
    private NetErrorView failedView;
    /**
     * Check boxes from the latest chapter build, each tagged with its article id. onEvent searches
     * this list by id.
     */
    private ArrayList<View> chapterCheckViews;
    /**
     * Set to this in onCreate so the anonymous click listeners can pass the activity as a context.
     */
    public BaseActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cource_detail_list);
        mActivity = this;
        // Registered before loading, and unregistered in onDestroy after super.onDestroy().
        EventBus.getDefault().register(this);
        init();
        loadCourseDetailDataFromNet();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * For each chapter id, the chapter is first persisted as learned, then its check box is ticked
     * if one is on screen. Example: ids [4, 7] with only chapter 4 shown store both and tick one
     * box. The course state is recomputed afterward. The sticky event is removed even when the
     * event or its id list is null.
     */
    public void onEvent(ChapterCheckEvent event) {
        if (event != null && event.chapterIds != null) {
            for (int cid = 0; cid < event.chapterIds.size(); cid++) {
                CourseDao.markChapterLearned(event.courseId, event.chapterIds.get(cid));
                CheckBox pv = (CheckBox) getCheckViewByChapterId(event.chapterIds.get(cid));
                if (pv != null){
                    pv.setChecked(true);
                }
            }
            int courseLearnState = CourseDao.getLearnState(mCourseId);
            showLearnButtonToDiffStyle(courseLearnState);
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Linear search comparing each Integer tag by value. Returns the first match, or null when the
     * list is empty or no tag equals chapterId.
     */
    private View getCheckViewByChapterId(int chapterId){
        View findView = null;
        if (chapterCheckViews != null) {
            for (View view : chapterCheckViews) {
                if (view.getTag() != null && view.getTag() instanceof Integer) {
                    Integer aId = (Integer) view.getTag();
                    if (aId == chapterId) {
                        findView = view;
                        break;
                    }
                }
            }
        }
        return findView;
    }

    private void loadCourseDetailDataFromNet() {
        // The loading view shows first and is replaced by showMainUI or showFailView depending on
        // the outcome.
        showLoadingView();
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The stored last-modify time is sent with the request, and each successful response
            // replaces it.
            long timeTemp = AppPrefs.getInstance().getCourseListModifyTime();
            Services.getCourseService().fetchCourse(this, mCourseId, timeTemp, new ResultCallback<CourseEntity>() {

                @Override
                public void onSuccess(CourseEntity entity) {
                    showMainUI();
                    AppPrefs.getInstance().setCourseListModifyTime(entity.getLastModifyTime());
                    refreshView(entity);
                    // The state is read after refreshView has built the rows, so the button
                    // reflects the DAO's current learn state.
                    int courseLearnState = CourseDao.getLearnState(mCourseId);
                    showLearnButtonToDiffStyle(courseLearnState);
                }

                @Override
                public void onPostSuccess(CourseEntity course) {
                    super.onPostSuccess(course);
                    // The fetched course is stored in CourseDao, which
                    // refreshCourseDetailFromDBData reads when the network is unavailable or
                    // fails.
                    CourseDao.saveCourse(course);
                }

                @Override
                public void onFailure(FailedInfo failedInfo) {
                    // Falls back to the cached copy. If none exists, refreshView receives null and
                    // shows the failure view.
                    refreshCourseDetailFromDBData();
                }
            });
        } else {
            // Offline goes straight to the database without touching the stored modify time.
            refreshCourseDetailFromDBData();
        }
    }

    /**
     * State 0 shows the start label, 1 shows continue, and any other value, such as 2, shows the
     * completed style.
     */
    private void showLearnButtonToDiffStyle(int learnState){
        if (learnState==0) {
            startLearnBtn.setBackgroundResource(R.drawable.cource_share_no_learned_selecter);
            startLearnBtn.setText(getString(R.string.start_learn));
        } else if (learnState ==1) {
            startLearnBtn.setBackgroundResource(R.drawable.cource_share_no_learned_selecter);
            startLearnBtn.setText(getString(R.string.continue_learn));
        } else {
            startLearnBtn.setBackgroundResource(R.drawable.list_study_button02);
            startLearnBtn.setText(getString(R.string.complete_learn));
        }
    }
    /**
     * 从数据库中获取本地数据
     */
    private void refreshCourseDetailFromDBData() {
        // May return null for an uncached course, which refreshView turns into the failure view.
        CourseEntity entity = CourseDao.getCourse(mCourseId);
        refreshView(entity);
    }

    private void showMainUI() {
        loadingView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.GONE);
    }

    private void showFailView() {
        loadingView.setVisibility(View.GONE);
        failedView.setVisibility(View.VISIBLE);
    }

    /**
     * A null entity, or an entity with a null or empty article list, shows the failure view.
     * Otherwise it renders the image, learner count and chapter rows.
     */
    private void refreshView(CourseEntity entity) {
        if (entity != null) {
            showMainUI();
            ImageLoader.load(entity.getImgUrl()).placeholder(R.drawable.default_chapters_icon).cache(true).into(imageTopLogo);
            // The learner count is formatted by AppUtils.formatCount and followed by a fixed
            // Chinese suffix.
            learnNum.setText(AppUtils.formatCount(entity.getStudentCount()) + "人在学习");
            if (entity.getArticles() != null && entity.getArticles().size() > 0) {
                createChapterListView(entity.getArticles());
                int courseLearnState = CourseDao.getLearnState(mCourseId);
                showLearnButtonToDiffStyle(courseLearnState);
            } else {
                showFailView();
            }
        } else {
            showFailView();
        }
    }

    private void createChapterListView(ArrayList<CourseEntity.CourseArticle> articles) {
        LinearLayout container = (LinearLayout) findViewById(R.id.cource_list_container);
        // Resets the lookup list so onEvent only finds check boxes created in this build.
        chapterCheckViews.clear();
        for (int i = 0; i < articles.size(); i++) {
            final CourseEntity.CourseArticle ct = articles.get(i);
            View convertView = LayoutInflater.from(this).inflate(R.layout.adapter_cource_item, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(48.0F));
            convertView.setLayoutParams(layoutParams);
            TextView tvNum = (TextView) convertView.findViewById(R.id.num);
            TextView tvCourceTitle = (TextView) convertView.findViewById(R.id.cource_title);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.onEvent("subject_articletitle_click");
                    // Opens the reader at this row's article. The learn button passes -1 instead.
                    CourseReadDetailActivity.gotoActivity(mActivity, mCourseId, mCourseTitle, ct.articleId);

                }
            });

            final CheckBox cbCourceCheck = (CheckBox) convertView.findViewById(R.id.check_cource);
            // Each box starts from the DAO's learned flag for this course and article.
            boolean isChecked = CourseDao.isChapterLearned(mCourseId, ct.articleId);
            cbCourceCheck.setChecked(isChecked);
            // The article id tag is what getCheckViewByChapterId compares against.
            cbCourceCheck.setTag(ct.articleId);
            chapterCheckViews.add(cbCourceCheck);
            tvNum.setText(getNum(i));
            tvCourceTitle.setText(ct.title);
            container.addView(convertView);
        }
    }

    /**
     * One-based and zero-padded below ten: position 0 gives "01", position 8 gives "09", and
     * position 9 gives "10".
     */
    private String getNum(int position) {
        String s = "";
        if (position < 9) {
            s = "0" + (position + 1);
        } else {
            s = position + 1 + "";
        }

        return s;
    }

    private void init() {
        // init runs before loading, so mCourseId and mCourseTitle are set before the fetch and the
        // title bar use them.
        mCourseId = getIntent().getIntExtra(INTENT_COURSE_ID, -1);
        mCourseTitle = getIntent().getStringExtra(INTENT_COURSE_TITLE);
        // Created here so createChapterListView and onEvent never see a null list after onCreate.
        chapterCheckViews = new ArrayList<>();
        initTitleBar();
        initView();
    }

    private void initTitleBar() {
        TitleBarBuilder builder = new TitleBarBuilder(this, (TitleBar) findViewById(R.id.titlebar));
        builder.showBackButton().setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        }).setTitle(mCourseTitle);
    }

    private void initView() {
        imageTopLogo = (ImageView) findViewById(R.id.img_top_icon);
        learnNum = (TextView) findViewById(R.id.read_num);
        share = (TextView) findViewById(R.id.share);
        startLearnBtn = (Button) findViewById(R.id.start_learn);
        startLearnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read at click time, so it reflects chapters marked learned since
                // the screen was built. Any state other than 0 or 1 makes the click do nothing.
                int courseLearnState = CourseDao.getLearnState(mCourseId);
                // 0: not started, 1: in progress
                if (courseLearnState == 0 || courseLearnState == 1) {
                    String state = "";
                    if(courseLearnState == 0){
                        state ="开始";
                    } else {
                        state = "继续";
                    }
                    // Records the analytics value 开始 for state 0 or 继续 for state 1.
                    AnalyticsHelper.onEventWithValue("subject_operationbutton_click", "state", state);
                    CourseReadDetailActivity.gotoActivity(mActivity, mCourseId, mCourseTitle, -1);
                }
            }
        });


        loadingView = findViewById(R.id.loadingview_course);
        failedView = (NetErrorView) findViewById(R.id.failedview_course);
        failedView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the whole load, including showing the loading view and the network
                // check.
                loadCourseDetailDataFromNet();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.onEvent("subject_listshare_click");
                ShareParams shareParams = new ShareParams();
                shareParams.setTitle(getString(R.string.app_name));
                // The share text appends the course title to a default string resource.
                shareParams.setText(getString(R.string.course_share_default) +mCourseTitle);
                // The share page address carries the course id as its query parameter.
                shareParams.setUrl("http://share.example/wxpage/healthbook_course_share.php?id=" + mCourseId);
                shareParams.setImageUrl("http://cdn.example/healthbook/icon/health_topic.jpg");
                shareParams.setFromWapDialogShare(true); // from wap share dialog
                ShareDialog shareDialog = new ShareDialog.Builder<ShareParams>(mActivity, shareParams)
                        .setOnBeforeCopyLinkClickListener(true, null)
                        .setOnPlatformShareActionListener(new DefaultSharePlatformActionListener())
                        .build();
                shareDialog.show();
            }
        });

    }


    public static void gotoActivity(Context context, int course_id,String course_title) {
        Intent intent = new Intent(context, CourseChapterListActivity.class);
        intent.putExtra(INTENT_COURSE_ID, course_id);
        intent.putExtra(INTENT_COURSE_TITLE,course_title);
        context.startActivity(intent);
    }

    /**
     * The launch goes through fragment.startActivityForResult, so for a BaseFragment the index
     * array is added and the result can find that fragment.
     */
    public static  void gotoActivityForResult(Fragment fragment, int course_id,String course_title, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CourseChapterListActivity.class);
        intent.putExtra(INTENT_COURSE_ID, course_id);
        intent.putExtra(INTENT_COURSE_TITLE,course_title);
        fragment.startActivityForResult(intent, requestCode);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // A page-view event is sent on every resume, not just the first.
        AnalyticsHelper.onEvent("subject_list_pageview");
    }

    private void exit() {

        finish();
    }
    /**
     * Event carrying a course id and the ids of chapters to mark learned. courseId defaults to -1
     * before the constructor sets it.
     */
    public static class ChapterCheckEvent {
        int courseId = -1;
        ArrayList<Integer> chapterIds;

        public ChapterCheckEvent(int courseId, ArrayList<Integer> chapterIds) {
            this.courseId = courseId;
            this.chapterIds = chapterIds;
        }
    }

}
