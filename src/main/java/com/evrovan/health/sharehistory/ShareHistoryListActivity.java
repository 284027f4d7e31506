/*
 * Screen that lists shared articles, lets the user open or delete one through a long-press dialog,
 * and clears the whole history after confirmation. onCreate builds the views, whose title already
 * shows the stored count, then loads records on a background task and passes them to updateData,
 * which switches between the list and the empty view. Each delete first changes the database
 * through ShareHistoryDb, then updates the adapter or views, then re-reads the count for the
 * title, so the title and list stay in step with storage.
 */
package com.evrovan.health.sharehistory;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.CustomAlertDialog;
import com.evrovan.health.base.widget.LongClickDialog;
import com.evrovan.health.base.widget.LongClickItem;
import com.evrovan.health.base.widget.TitleBar;
import com.evrovan.health.base.widget.TitleBarBuilder;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SListView;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareHistoryListActivity extends SwipeBackActivity {
    // 长按对话框中的项目id
    private static final int ID_OPEN = 0;
    private static final int ID_DELETE = 1;
    // 标题栏
    private TitleBar<SImageButton, STextView, STextView> mTitleBar;
    // 清除按钮
    private STextView mClearBtn = null;
    // 历史记录为空的时候显示
    private View mEmptyView = null;
    // 列表view
    private SListView mListView = null;
    // 列表的adapter
    private ShareHistoryAdapter mShareHistoryListAdapter = null;
    // 长按列表中项目时显示的对话框
    private LongClickDialog mLongClickdialog;
    /**
     * Id passed to the last long press, kept so the dialog callback knows which row was chosen;
     * the callback uses it as an adapter index.
     */
    private long currListId;


    public static void gotoActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, ShareHistoryListActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharehistory_list);
        initView();
        loadDataFromDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onEvent("share_page");
    }

    private void initView() {
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);

        new TitleBarBuilder(this, mTitleBar)
                .showBackButton()
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exit();
                    }
                })
                .setTitle(buildTitle())
                .setRightTextButton(getString(R.string.clear_all), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteAllAlert();
                    }
                });

        // The right-hand title-bar view is the clear button, hidden whenever the history is empty.
        mClearBtn = mTitleBar.getViewRight();

        mEmptyView = findViewById(R.id.sharehistory_list_empty_view);

        initItemLongClickDialog();

        mListView = (SListView) findViewById(R.id.lv_sharehistory_list);

        mShareHistoryListAdapter = new ShareHistoryAdapter(this);
        mListView.setAdapter(mShareHistoryListAdapter);
        mListView.setOnItemClickListener(mShareHistoryListAdapter);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                boolean flag = false;
                // Negative ids are ignored and return false, so the press is not consumed and no
                // dialog opens.
                if (id > -1) {
                    currListId = id;
                    mLongClickdialog.show();
                    flag = true;
                }
                return flag;
            }
        });
    }

    private void loadDataFromDB() {
        // The query runs off the main thread and updateData runs on it in onPostExecute; a null
        // result from a failed query shows the empty view.
        new AsyncTask<Void, Void, List<ShareRecord>>() {
            @Override
            protected List<ShareRecord> doInBackground(Void... params) {
                return loadRecords(params);
            }

            @Override
            protected void onPostExecute(List<ShareRecord> records) {
                showRecords(records);
            }

            protected List<ShareRecord> loadRecords(Void... params) {
                return ShareHistoryDb.queryAll();
            }

            protected void showRecords(List<ShareRecord> records) {
                updateData(records);
            }

        }.execute();
    }

    private void showDeleteAllAlert() {
        CustomAlertDialog.showDialog(this, R.string.tips, R.string.sharehistory_list_delete_all_hint, new CustomAlertDialog.SimpleDialogCallback() {

            @Override
            public void onConfirm() {
                deleteAll();
            }
        });
    }

    private void updateData(List<ShareRecord> records) {
        // A null or empty list hides the clear button and shows the empty view; otherwise the
        // reverse.
        if (records != null && records.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mClearBtn.setVisibility(View.VISIBLE);
            mShareHistoryListAdapter.setList(records);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mClearBtn.setVisibility(View.GONE);
            mShareHistoryListAdapter.setList(null);
        }
    }

    private void initItemLongClickDialog() {
        ArrayList<LongClickItem> items = new ArrayList<LongClickItem>();
        items.add(new LongClickItem(ID_OPEN, getString(R.string.start_read)));
        items.add(new LongClickItem(ID_DELETE, getString(R.string.delete_collect_news)));
        mLongClickdialog = new LongClickDialog(this, items);
        mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {

            @Override
            public void onLongClickItem(int location, Object obj) {
                // Returns before dismissing, so the dialog stays open, when the list is empty or
                // the stored id is not below the item count.
                if (mShareHistoryListAdapter == null || mShareHistoryListAdapter.getCount() == 0 ||
                        (int) currListId >= mShareHistoryListAdapter.getCount()) {
                    return;
                }
                ShareRecord item = (ShareRecord) mShareHistoryListAdapter.getItem((int) currListId);
                switch (location) {
                    case ID_OPEN:
                        AnalyticsHelper.onEvent("share_hold_open");
                        ReadDetailActivity.gotoActivity(ShareHistoryListActivity.this, item.getArticle(), ReadSource.Share);
                        break;

                    case ID_DELETE:
                        AnalyticsHelper.onEvent("share_hold_delete");
                        deleteData(item);
                        ToastUtils.show(ShareHistoryListActivity.this,
                                R.string.delete_succeed);
                        break;

                    default:
                        break;
                }
                mLongClickdialog.dismiss();
            }
        });
    }

    private void deleteData(ShareRecord item) {
        // The database row is deleted by the record's link before the adapter entry, and the title
        // is then refreshed from the database count. A record without an article has an empty
        // link, which deleteByLink ignores.
        ShareHistoryDb.deleteByLink(item.getLink());
        mShareHistoryListAdapter.deleteData(item);
        // Only the empty case changes visibility here, because a non-empty list already shows the
        // list and the clear button.
        if (mShareHistoryListAdapter.getCount() == 0) {
            mClearBtn.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        refreshTitle();
    }

    private void deleteAll() {
        AnalyticsHelper.onEvent("share_page_empty");
        // Clears storage synchronously on the main thread, then empties the adapter and shows the
        // empty view through updateData(null).
        ShareHistoryDb.clearAll();
        updateData(null);
        refreshTitle();
    }

    private void refreshTitle() {
        mTitleBar.getViewMiddle().setText(buildTitle());
    }

    private String buildTitle() {
        // Appends the stored record count in parentheses, so three rows give a title ending in
        // (3); since count() returns 0 on failure, the suffix is always added.
        String title = getString(R.string.sharehistory_list_title);
        int count = ShareHistoryDb.count();
        if (count >= 0) {
            title += "(" + count + ")";
        }

        return title;
    }

    private void exit() {
        // The transition is applied right after finish so that it replaces the default closing
        // animation.
        finish();
        overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_right);
    }
}
