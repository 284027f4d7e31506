/*
 * Shows a paged list of courses fetched from the course service, switching between loading,
 * failure and content states. onCreateView builds the views, shows the loading state and requests
 * the first page; reaching the last row or tapping the footer requests the next one, and
 * mIsLoading keeps only one request in flight. Each page that succeeds advances mPageIndex, is
 * saved through CourseDao and appended to mCourseList, the same list the adapter reads. Tapping a
 * course opens its chapter list for a result, and on return that course's learn state is re-read
 * from CourseDao and its row redrawn.
 */
package com.evrovan.health.read.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.BaseFragment;
import com.evrovan.health.app.CourseChapterListActivity;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.LoadMoreView;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.OnCustomScrollListener;
import com.evrovan.health.read.cache.CourseDao;
import com.evrovan.health.read.entity.CourseEntity;
import com.evrovan.health.read.entity.CourseListEntity;
import com.evrovan.health.utils.AppUtils;
import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.imagecache.ImageLoader;

import java.util.ArrayList;

public class CourseListFragment extends BaseFragment {

    /**
     * Flags accepted by showStatusView; each selects which of the loading view, error view or list
     * is visible.
     */
    private static final int VIEW_LOADING = 0;
    private static final int VIEW_FAILED = 1;
    private static final int VIEW_CONTENT = 2;

    /**
     * Marks the chapter-list launch so onActivityResult can tell its return apart.
     */
    private static final int REQUESTCODE_CHAPTERLIST = 1000;

    /**
     * Set in startLoadingData and cleared in both callbacks; while true, further page requests are
     * ignored.
     */
    private boolean mIsLoading;

    private LayoutInflater mInflater;
    private LoadingView mLoadingView;
    private NetErrorView mNetErrorView;

    private ListView mCourseListView;
    private LoadMoreView mListFooter;

    /**
     * The adapter keeps this exact instance, so the list must be changed in place (clear, addAll)
     * and never reassigned, or the adapter would keep showing the old one.
     */
    private ArrayList<CourseEntity> mCourseList = new ArrayList<CourseEntity>();
    /**
     * One-based number of the next page to request; for example, after the first successful
     * response it becomes 2, and a reload resets it to 1.
     */
    private int mPageIndex = 1;

    private CourseAdapter mListAdapter;

    /**
     * Text colours for the "in progress" and "finished" row states, resolved in initViews.
     */
    private int mColorStatus1 = 0;
    private int mColorStatus2 = 0;
    /**
     * The last course tapped; its learn state is refreshed when the chapter list returns.
     */
    private CourseEntity mCurrentCourse = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        // Inflated against the container for layout params but not attached; the fragment
        // framework attaches it.
        View view = inflater.inflate(R.layout.layout_courselist_fragment, container, false);
        initViews(view);

        // init loading status
        showStatusView(VIEW_LOADING);

        // Loads with false, so paging starts from the initial page 1 without clearing anything.
        startLoadingData();

        return view;
    }

    private void initViews(View v) {
        mColorStatus1 = getResources().getColor(R.color.c32ae6d);
        mColorStatus2 = getResources().getColor(R.color.cababab);

        mLoadingView = (LoadingView) v.findViewById(R.id.loadingview_loading);

        mNetErrorView = (NetErrorView) v.findViewById(R.id.failedview_loading);
        // Retry shows the loading state and reloads from page 1 with the list cleared; if a
        // request is still in flight, the reload is ignored by the guard in startLoadingData.
        mNetErrorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusView(VIEW_LOADING);
                startLoadingData(true);
            }
        });

        // The list view must be found before the footer is created, since initListFooter adds the
        // footer to it; the footer also goes in before setAdapter, the order ListView before
        // Android 4.4 requires.
        initListMain(v);
        initListFooter();

        mListAdapter = new CourseAdapter(mCourseList);
        mCourseListView.setAdapter(mListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode and data are not checked; any return from the chapter list re-reads the state
        // of the course that was tapped.
        switch (requestCode) {
            case REQUESTCODE_CHAPTERLIST:
                if (mCurrentCourse != null) {
                    // The stored learn state is written into the course's position field, which
                    // getView maps to the status text.
                    int position = CourseDao.getLearnState(mCurrentCourse.getId());
                    mCurrentCourse.setPosition(position);
                    mListAdapter.notifyDataSetChanged();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * init list main
     */
    private void initListMain(View v) {
        mCourseListView = (ListView) v.findViewById(R.id.course_list);
        // The guard keeps a second page request from starting while one is running.
        mCourseListView.setOnScrollListener(new OnCustomScrollListener() {
            @Override
            public void onLastItemVisable() {
                // 自动加载下页
                if (!mIsLoading) {
                    startLoadingData();
                }
            }

            @Override
            public void onScrollStateChanged2(AbsListView view, int scrollState) {
                // True only during a fling, letting the image cache drop pending work; any other
                // scroll state sets it back to false.
                ImageCacheManager.getInstance().setExitTasksEarly(scrollState == SCROLL_STATE_FLING);
            }
        });

        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects out-of-range positions; the footer row sits at index mCourseList.size()
                // (for example 10 with ten courses) and is filtered out here.
                if (position >= 0 && mCourseList != null && position < mCourseList.size()) {
                    CourseEntity course = mCourseList.get(position);
                    if (course != null) {
                        mCurrentCourse = course;
                        AnalyticsHelper.onEventWithValue("subject_title_click", "title", course.getTitle());
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with REQUESTCODE_CHAPTERLIST.
                        CourseChapterListActivity.gotoActivityForResult(CourseListFragment.this, course.getId(),
                                course.getTitle(), REQUESTCODE_CHAPTERLIST);
                    }
                }
            }
        });
    }

    /**
     * init list footer
     */
    private void initListFooter() {
        mListFooter = new LoadMoreView(getActivity());
        mCourseListView.addFooterView(mListFooter.getRootView());
        mListFooter.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果下一页没有加载完毕 点击不处理 Loading过程中不允许点击
                if (!mIsLoading) {
                    // 进行加载
                    startLoadingData();
                }
            }
        });

        // 初始显示加载更多
        mListFooter.showInit();
    }

    /**
     * 展示状态页面
     *
     * @param viewFlag 状态标识
     */
    private void showStatusView(int viewFlag) {
        // In the loading and failed states the list is made INVISIBLE rather than GONE, so it
        // keeps its layout space; an unknown flag changes nothing.
        switch (viewFlag) {
            case VIEW_LOADING:
                mLoadingView.setVisibility(View.VISIBLE);
                mNetErrorView.setVisibility(View.GONE);
                mCourseListView.setVisibility(View.INVISIBLE);
                break;
            case VIEW_FAILED:
                mNetErrorView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mCourseListView.setVisibility(View.INVISIBLE);
                break;
            case VIEW_CONTENT:
                mNetErrorView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
                mCourseListView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void startLoadingData() {
        startLoadingData(false);
    }

    /**
     * start loading data
     */
    public void startLoadingData(boolean isLoadSweety) {

        // If a request is already running the call does nothing, even with isLoadSweety true, so
        // no reset happens.
        if (!mIsLoading) {
            mIsLoading = true;
            mListFooter.showLoading();
            loadDataFromNet(isLoadSweety);
        }
    }

    /**
     * @param isPopulateIM true 时清空列表并从第一页重新加载
     */
    private void loadDataFromNet(boolean isPopulateIM) {
        // True restarts paging: the page index returns to 1 and loaded courses are dropped before
        // the request goes out.
        if (isPopulateIM) {
            mPageIndex = 1;
            mCourseList.clear();
        }
        // Both callbacks clear mIsLoading before checking whether the activity is gone, so the
        // flag is reset even when the result is thrown away.
        Services.getCourseService().fetchCourseList(getActivity(), mPageIndex, new ResultCallback<CourseListEntity>() {
            @Override
            public void onSuccess(CourseListEntity courseListEntity) {
                mIsLoading = false;
                if (isActivityFinishOrDestroy()) {
                    return;
                }
                showStatusView(VIEW_CONTENT);
                // Advanced on every success, including an empty page, which only switches the
                // footer to its no-more state.
                mPageIndex++;

                if (courseListEntity != null) {
                    ArrayList<CourseEntity> courses = courseListEntity.getCourses();

                    // A non-empty page is cached, appended and the footer returned to its initial
                    // state so another page can be requested; a null entity or empty page shows no
                    // more.
                    if (courses != null && courses.size() > 0) {
                        CourseDao.saveCourses(courses);

                        mCourseList.addAll(courses);

                        mListAdapter.notifyDataSetChanged();

                        mListFooter.showInit();
                    } else {
                        mListFooter.showNoMore();
                    }
                } else {
                    mListFooter.showNoMore();
                }
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                mIsLoading = false;
                // 出现异常
                if (isActivityFinishOrDestroy()) {
                    return;
                }
                // A failure on any page, not only the first, switches to the full error view and
                // hides the rows already loaded; retry then starts again from page 1.
                showStatusView(VIEW_FAILED);
                mListFooter.showEmpty();
            }
        });
    }

    /**
     * Reads the fragment's shared course list and builds one row per course.
     */
    private class CourseAdapter extends BaseAdapter {

        private ArrayList<CourseEntity> courses;

        public CourseAdapter(ArrayList<CourseEntity> list) {
            courses = list;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows.
            return courses == null ? 0 : courses.size();
        }

        @Override
        public Object getItem(int position) {
            return courses == null ? null : courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The first time a row is inflated its child views are looked up once and stored in
            // the tag; recycled rows reuse them from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_courselist_item, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.cover_image);
                holder.title = (TextView) convertView.findViewById(R.id.title_text);
                holder.number = (TextView) convertView.findViewById(R.id.number_text);
                holder.status = (TextView) convertView.findViewById(R.id.status_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CourseEntity course = courses.get(position);

            if (course != null) {
                // The placeholder image shows until the cover at the course's icon URL is loaded.
                ImageLoader.load(course.getIconUrl()).placeholder(R.drawable.home_default_pic_6_01).crossFade(true).into(holder.cover);
                holder.title.setText(course.getTitle());
                // The formatted student count is followed by a fixed suffix meaning "people are
                // studying".
                holder.number.setText(AppUtils.formatCount(course.getStudentCount()) + "人在学习");

                // State 0 clears the text, 1 shows "studying..." in the first colour and 2 shows
                // "finished" in the second; any other value sets nothing on the row.
                switch (course.getPosition()) {
                    case 0:
                        holder.status.setText("");
                        break;
                    case 1:
                        holder.status.setText("学习中...");
                        holder.status.setTextColor(mColorStatus1);
                        break;
                    case 2:
                        holder.status.setText("已学完");
                        holder.status.setTextColor(mColorStatus2);
                        break;
                }
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView cover;
            public TextView title;
            public TextView number;
            public TextView status;
        }
    }
}
