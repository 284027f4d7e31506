/*
 * Shows the reading history as a list with pinned date headers and lets the user open, delete or
 * clear entries. On creation it wires the title bar, the empty view and the adapter. It then loads
 * records from ReadHistoryDao on a background AsyncTask and passes them to updateData(List), which
 * switches the empty view and the clear button. Long-pressing an article row stores its position
 * in currListId and shows a dialog whose choice acts on that position. Opening an article
 * schedules a delayed reload from the database.
 */
package com.evrovan.health.readhistory;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.evrovan.health.base.widget.ptr.PinnedSectionListView;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.holders.IntHolder;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SButton;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;
import com.taltevel.common.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ReadHistoryListActivity extends SwipeBackActivity {
	private static final int ID_OPEN = 0;
	private static final int ID_DELETE = 1;
	
	private TitleBar<SImageButton, STextView, STextView> mTitleBar = null;
	private STextView mClearBtn = null;
	private PinnedSectionListView mNewsReadList = null;
	private ReadHistoryListAdapter mReadHistoryListAdapter = null;
	private LongClickDialog mLongClickdialog;
	private View mEmptyView = null;
	private SButton mBtGo2NewsList = null;
	/**
	 * Position of the row last long-pressed. The adapter's getItemId returns the position, so this
	 * id indexes straight into the adapter.
	 */
	private long currListId;

	public static void gotoActivity(Context attachContext) {
		if (attachContext != null) {
			Intent intent = new Intent(attachContext,
					ReadHistoryListActivity.class);
			attachContext.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readhistory_list);
		init();
		loadDataFromDB();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onEvent("history_page");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		new TitleBarBuilder(this, mTitleBar).showBackButton().setBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		}).setTitle(getString(R.string.readhistory_list_title)).setRightTextButton(getString(R.string.clear_all), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteAll();
					}
				});
		// The clear button starts hidden. Only updateData shows it, and only when the loaded
		// history is non-empty.
		mClearBtn = mTitleBar.getViewRight();
		mClearBtn.setVisibility(View.GONE);
		mNewsReadList = (PinnedSectionListView) findViewById(R.id.weixin_news_favorite_list);
		mEmptyView = findViewById(R.id.fav_list_empty_view);
		mBtGo2NewsList = (SButton) findViewById(R.id.bt_go_wechat_list);
		mBtGo2NewsList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts an IntHolder carrying 0 on the default EventBus for any subscriber, then
				// closes this screen.
				EventBus.getDefault().post(new IntHolder(0));
				exit();
			}
		});

		mReadHistoryListAdapter = new ReadHistoryListAdapter(this);
		mNewsReadList.setAdapter(mReadHistoryListAdapter);
		mNewsReadList.setOnItemClickListener(mReadHistoryListAdapter);
		mNewsReadList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int position, long id) {
				boolean ret = false;
				// Header rows return false, which leaves the long press unconsumed. The id check
				// rejects rows that report a negative id.
				if (mReadHistoryListAdapter.getItem(position).getType()!=ReadHistoryItem.TYPE_GROUP && id > -1) {
					currListId = id;
					mLongClickdialog.show();
					ret = true;
				}
				return ret;
			}
		});
		initItemLongClickDialog();
		
		// The empty view stays hidden until updateData decides from the loaded result whether to
		// show it.
		mEmptyView.setVisibility(View.GONE);
	}

	private void exit() {
		finish();
	}

	private void deleteAll() {
		CustomAlertDialog.showDialog(this, R.string.tips, R.string.readhistory_list_delete_all_hint, new CustomAlertDialog.SimpleDialogCallback() {
			@Override
			public void onConfirm() {
				//clear data.
				AnalyticsHelper.onEvent("history_page_empty");
				// The database is cleared first. updateData(null) then takes the empty branch: it
				// shows the empty view, hides the clear button and empties the adapter.
				ReadHistoryDao.clearAll();
				updateData(null);
			}
		});
	}

	private void loadDataFromDB() {
		SogouLog.debug("ReadHistoryListActivity -> loadDataFromDB.");
		// The DAO query runs on a worker thread in doInBackground. onPostExecute runs on the UI
		// thread, which is where updateData changes views.
		new AsyncTask<Void, Void, List<ReadHistoryItem>>() {
			@Override
			protected List<ReadHistoryItem> doInBackground(Void... params) {
				return load(params);
			}
			
			protected void onPostExecute(List<ReadHistoryItem> result) {
				updateList(result);
			};
			/**
			 * 获取列表数据.
			 * @param params
			 * @return
			 */
			protected List<ReadHistoryItem> load(Void... params) {
				return ReadHistoryDao.loadHistory();
			}
			
			/**
			 * 更新列表.
			 * @param result
			 */
			protected void updateList(List<ReadHistoryItem> result) {
				updateData(result);
			}
		}.execute();
	}

	private void updateData(List<ReadHistoryItem> result) {
		// A null list and an empty list are handled the same way. The adapter receives null, so
		// its getCount reports 0.
		if (result == null|| result.size()<=0) {
			mEmptyView.setVisibility(View.VISIBLE);
			mClearBtn.setVisibility(View.GONE);
			mReadHistoryListAdapter.setData(null);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mClearBtn.setVisibility(View.VISIBLE);
			mReadHistoryListAdapter.setData(result);
		}
	}
	
	private void deleteData(ReadHistoryItem item) {
		// Records are removed by article link. The adapter may also drop a date header left
		// without articles, so a single delete can bring the count to 0.
		ReadHistoryDao.removeRecord(item.getArticleLink());
		mReadHistoryListAdapter.deleteData(item);
		if (mReadHistoryListAdapter.getCount()==0) {
			mEmptyView.setVisibility(View.VISIBLE);
			mClearBtn.setVisibility(View.GONE);
		}
	}

	private void initItemLongClickDialog() {
		ArrayList<LongClickItem> items = new ArrayList<LongClickItem>();
		items.add(new LongClickItem(ID_OPEN, getString(R.string.start_read)));
		items.add(new LongClickItem(ID_DELETE, getString(R.string.delete_collect_news)));
		mLongClickdialog = new LongClickDialog(this, items);
		mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {

			@Override
			public void onLongClickItem(int itemId, Object tag) {
				// currListId is checked against the current count because the list may have been
				// reloaded or shortened since the long press. If it is out of range, nothing
				// happens and the dialog stays open.
				if (null != mReadHistoryListAdapter && mReadHistoryListAdapter.getCount() != 0 && (int) currListId < mReadHistoryListAdapter.getCount()) {
					ReadHistoryItem item = mReadHistoryListAdapter.getItem((int) currListId);
					switch (itemId) {
					case ID_OPEN:
						AnalyticsHelper.onEvent("history_hold_open");
						gotoReadActivity(item);
						break;
					case ID_DELETE:
						AnalyticsHelper.onEvent("history_hold_delete");
						deleteData(item);
						ToastUtils.show(ReadHistoryListActivity.this, R.string.delete_succeed);
						break;
					}
					mLongClickdialog.dismiss();
				}
			}
		});
	}
	
	public void gotoReadActivity(ReadHistoryItem item) {
		ReadDetailActivity.gotoActivity(this, item.getArticle(), ReadSource.ReadHistory);
		// The list is not refreshed at once. The no-arg updateData schedules the reload instead.
		updateData();
	}

	/**
	 * 数据库更新的时候做点延时.
	 */
	public void updateData() {
		// The Handler binds to the calling thread's looper. When called on the UI thread, a fresh
		// load starts 500 ms later.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadDataFromDB();
			}
		}, 500);
	}

}
