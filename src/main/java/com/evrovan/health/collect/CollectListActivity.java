/*
 * Lists the user's collected articles from a local DAO and syncs once from the server. loadData
 * fetches from the server only when the network is up and the app-wide flag shows no earlier
 * successful fetch. A successful fetch sets the flag and stores the entities. Either way the list
 * is then read from the database in an AsyncTask and given to the adapter. A long press opens a
 * dialog to open or delete an item. Deleting updates the database, list and title, then asks the
 * service to cancel the collection remotely. EventBus delivers CollectRefreshEvent between onStart
 * and onStop to trigger a reload.
 */
package com.evrovan.health.collect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evrovan.health.R;
import com.evrovan.health.app.AppPrefs;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.api.Services;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.LoadingView;
import com.evrovan.health.base.widget.LongClickDialog;
import com.evrovan.health.base.widget.LongClickItem;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SButton;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SListView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CollectListActivity extends SwipeBackActivity {

    private TitleBar<SImageButton, STextView, SImageButton> mTitleBar;

    private SListView mNewsFavList = null;
    private View mEmptyView = null;
    private SButton mBtGo2NewsList = null;
    private LoadingView mLoadingView = null;

    // Adapter
    private CollectListAdapter mFavListAdapter = null;

    private LongClickDialog mLongClickdialog;
    /**
     * Row id from the last long press; the dialog later uses it as an adapter position.
     */
    private long currListId;

    private static final int ID_OPEN = 0;
    private static final int ID_DELETE = 1;

    public static void gotoActivity(Context context) {
        if (null != context) {
            Intent intent = new Intent(context, CollectListActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);
        // init must run first: updateData touches views and the adapter that init creates.
        init();
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a refresh event posted while stopped is missed, and
        // nothing reloads on restart.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onEvent("collection_page");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Offline, or already synced → database; online and never synced → server, which itself ends
     * in a database read.
     */
    private void loadData() {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            loadDataFromDB();
        } else {
            if ( !AppPrefs.getInstance().isFlagLoadCollectDataFromNetserver() ) {
                loadDataFromServer();
            } else {
                loadDataFromDB();
            }
        }
    }

    private void init() {
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);
        new TitleBarBuilder(this, mTitleBar)
                .showBackButton()
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exit();
                    }
                })
                .setTitle(buildTitle());


        mNewsFavList = (SListView)findViewById(R.id.weixin_news_favorite_list);
        mEmptyView = findViewById(R.id.fav_list_empty_view);
        mBtGo2NewsList = (SButton)findViewById(R.id.bt_go_wechat_list);
        mBtGo2NewsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        mFavListAdapter = new CollectListAdapter(this);
        mNewsFavList.setAdapter(mFavListAdapter);
        mNewsFavList.setOnItemClickListener(mFavListAdapter);

        mNewsFavList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Negative ids are not handled; returning false leaves the long press unconsumed.
                boolean intercept = false;
                if (id <= -1)
                    return intercept;
                else {
                    currListId = id;
                    mLongClickdialog.show();
                    intercept = true;
                }
                return intercept;
            }
        });
        // The dialog is built here, before any long press can reach mLongClickdialog.show().
        initItemLongClickDialog();

        mLoadingView = (LoadingView)findViewById(R.id.loading_view);

        // The screen starts in the loading state until updateData runs.
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void refreshTitle() {
        mTitleBar.getViewMiddle().setText(buildTitle());
    }

    /**
     * The collection count is appended in parentheses, so 5 stored items gives the title string
     * followed by "(5)".
     */
    private String buildTitle() {
        return getString(R.string.collect_list_title) + "(" + CollectDao.getCount() + ")";
    }

    private void exit() {
        finish();
    }

    /**
     * 从服务端载入数据。
     */
    private void loadDataFromServer() {
        SogouLog.debug("CollectListActivity -> loadDataFromServer.");

        Services.getDataService().fetchFavorites(this, new ResultCallback<List<CollectEntity>>() {
            @Override
            public void onSuccess(List<CollectEntity> entities) {
                // The flag is set before saving, so this path is taken only once per install of
                // the preference.
                AppPrefs.getInstance().setFlagLoadCollectDataFromNetserver(true);
                CollectDao.saveAll(entities);
                loadDataFromDB();
            }

            @Override
            public void onFailure(FailedInfo failedInfo) {
                // A failed fetch falls back to whatever is stored locally and leaves the flag
                // unset, so the next open retries the server.
                loadDataFromDB();
            }
        });
    }

    /**
     * 从本地数据库中载入数据。
     */
    private void loadDataFromDB() {
        SogouLog.debug("CollectListActivity -> loadDataFromDB.");

        // The DAO read runs on a background thread; onPostExecute hands the result back on the UI
        // thread.
        new AsyncTask<Void, Void, List<CollectEntity>>() {

            @Override
            protected void onPostExecute(List<CollectEntity> entities) {
                showResult(entities);
            }

            @Override
            protected List<CollectEntity> doInBackground(Void... voids) {
                return loadInBackground(voids);
            }

            protected List<CollectEntity> loadInBackground(Void... params) {
                return CollectDao.getAll();
            }

            protected void showResult(List<CollectEntity> data) {
                updateData(data);
            }
        }.execute();
    }

    /**
     * A null or empty list clears the adapter and shows the empty view; the title is recounted
     * either way.
     */
    private void updateData(List<CollectEntity> newsEntityList) {
        mLoadingView.setVisibility(View.GONE);
        if (null != newsEntityList && newsEntityList.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mFavListAdapter.setList(newsEntityList);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mFavListAdapter.setList(null);
        }
        refreshTitle();
    }

    /**
     * Rows are deleted from the database by link and removed from the adapter by equality. The
     * empty view appears once the last row is gone.
     */
    private void deleteData(CollectEntity entity) {
        CollectDao.deleteByLink(entity.getLink());
        mFavListAdapter.deleteData(entity);
        if (mFavListAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        refreshTitle();
    }

    private void initItemLongClickDialog() {
        ArrayList<LongClickItem> entities = new ArrayList<LongClickItem>();
        entities.add(new LongClickItem(ID_OPEN, getString(R.string.start_read)));
        entities.add(new LongClickItem(ID_DELETE, getString(R.string.delete_collect_news)));
        mLongClickdialog = new LongClickDialog(this, entities);
        mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {
            @Override
            public void onLongClickItem(int id, Object idObject) {
                if (mFavListAdapter != null) {

                    // Guards against a list that shrank after the long press, e.g. a count of 3
                    // with currListId 3. Such a press returns without dismissing the dialog.
                    if (mFavListAdapter.getCount() == 0 || (int) currListId >= mFavListAdapter.getCount())
                        return;

                    CollectEntity item = mFavListAdapter.getItem((int) currListId);
                    switch (id) {
                        case ID_OPEN:
                            AnalyticsHelper.onEvent("collection_hold_open");
                            ReadDetailActivity.gotoActivity(CollectListActivity.this, item.getNews(), ReadSource.Collect);
                            break;
                        case ID_DELETE:
                            AnalyticsHelper.onEvent("collection_hold_delete");
                            // The local removal and toast happen first. The remote cancel is sent
                            // with a null callback, so its result is not observed.
                            deleteData(item);
                            ToastUtils.show(CollectListActivity.this, R.string.delete_succeed);

                            Services.getDataService().cancelCollect(CollectListActivity.this, item.getNews(), ReadSource.Collect, null);
                            break;
                        default:
                            break;
                    }
                    mLongClickdialog.dismiss();
                }
            }
        });
    }

    //收藏变化事件，刷新
    public void onEvent(CollectRefreshEvent event) {
        loadDataFromDB();
    }

    /**
     * Empty marker event; posting it makes a started instance reload from the database.
     */
    public static class CollectRefreshEvent {
    }
}
