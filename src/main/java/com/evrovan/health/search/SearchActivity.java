/*
 * Search screen with three exclusive views tracked in mViewState: a home page with recent history
 * and rotating recommended words, a suggestion list, and a web view with results. Typing drives
 * the switch: the TextWatcher calls onSearchTextChanged, which shows home for empty text and the
 * suggestion view otherwise, and the suggestion view debounces network requests through mHandler
 * and mSuggRunnable. Searches from the edit box, the search button, a history row, a suggestion or
 * a recommended word all go through startSearch, which records the word in SearchHistoryStore,
 * builds the URL for the current SearchScope and loads it into mWebViewResult. onResume, onPause
 * and onDestroy pass the lifecycle on to the web view.
 */
package com.evrovan.health.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.web.chrome.WebChromeClientBinder;
import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.JSInvokerFactory;
import com.evrovan.health.base.UrlConfig;
import com.evrovan.health.base.UrlConfig.SearchScope;
import com.evrovan.health.base.callback.FailedInfo;
import com.evrovan.health.base.callback.ResultCallback;
import com.evrovan.health.base.swipeback.SwipeBackActivity;
import com.evrovan.health.base.widget.CustomAlertDialog;
import com.evrovan.health.base.widget.CustomAlertDialog.SimpleDialogCallback;
import com.evrovan.health.base.widget.NetErrorView;
import com.evrovan.health.base.widget.webview.BrowserChromeClient;
import com.evrovan.health.base.widget.webview.CustomWebViewClient;
import com.evrovan.health.base.widget.webview.ErrorPageWebView;
import com.evrovan.health.base.widget.webview.ProgressBarController;
import com.evrovan.health.search.SearchWordAdapter.OnUpArrowListener;
import com.evrovan.health.utils.SogouLog;
import com.evrovan.widget.SEditText;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.SListView;
import com.evrovan.widget.SRelativeLayout;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SWebView;
import com.evrovan.widget.SearchHistoryListView;
import com.taltevel.common.async.http.RequestHandle;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.StatusBarUtils;
import com.taltevel.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends SwipeBackActivity implements OnClickListener, OnUpArrowListener {

	private static final String INTENT_KEY_SEARCHTYPE = "search_type";
	private static final String INTENT_KEY_SEARCHWORD = "search_word";
	/**
	 * Caps the history rows shown on home, and also sizes recommandSearchViews, whose first four
	 * slots are filled.
	 */
	private static final int HISTORY_COUNT_MAX = 6;// 最大历史记录数
	/**
	 * Milliseconds between the last keystroke and the suggestion request; a keystroke within this
	 * window reposts the task, so a fast burst of typing queries only the final text.
	 */
	private static final int QUERY_DELAY = 150;// 查询联想词延时

	private static final int VIEW_HOME = 0;// 搜索首页
	private static final int VIEW_SUGG = 1;// 联想词页
	private static final int VIEW_SEARCHRESULT = 2;// 搜索结果页

	/**
	 * Handle of the latest suggestion request, kept so a newer keystroke or onDestroy can cancel
	 * it while unfinished.
	 */
	private RequestHandle mCurrentRequestHandle;

	public static void gotoActivity(Context context, SearchScope type, String word) {
		Intent intent = new Intent();
		intent.setClass(context, SearchActivity.class);
		// The scope is passed as its ordinal and mapped back in onCreate through
		// SearchScope.values(), so both sides depend on the same enum order.
		intent.putExtra(INTENT_KEY_SEARCHTYPE, type.ordinal());
		intent.putExtra(INTENT_KEY_SEARCHWORD, word);
		context.startActivity(intent);
	}

	public static void gotoActivity(Context context, SearchScope type) {
		gotoActivity(context, type, "");
	}

	private SearchScope mSearchType;// 搜索类型
	private String mSearchWord;

	private SearchHistoryListView mListHistory;
	private SListView mListSugg;

	private SEditText mEdit;
	private SLinearLayout mLlHistoryContainer;
	private SLinearLayout mLlSuggContainer;
	private SRelativeLayout mProgressBar;

	private ErrorPageWebView mWebViewResult;
	private ScrollView homeSearchMain;
	private SImageButton mBtnClear;

	private SRelativeLayout mRlTitleContainer;
	private STextView mBtnSearch;

	private SearchWordAdapter mHistoryAdapter, mSuggAdapter;
	private TextWatcher mSearchTextWatcher;
	private SImageButton searchTitlebarBack;
	private LinearLayout searchRecomment;
	private LinearLayout changeSearchHotWord;
	private TextView[] recommandSearchViews;
	private int curPage = 0;
	private int mViewState = VIEW_HOME;// 当前视图状态

	private Handler mHandler = new Handler();
	/**
	 * Reads the edit box when it runs, not when it was posted, so after the delay it queries the
	 * latest text.
	 */
	private Runnable mSuggRunnable = new Runnable() {
		@Override
		public void run() {
			final String query = mEdit.getText().toString().trim();
			mCurrentRequestHandle = SearchSuggestion.getInstance().requestSuggestions(SearchActivity.this, query,
					new ResultCallback<List<String>>() {
						@Override
						public void onSuccess(List<String> list) {
							if (isFinishOrDestroy()) {
								return;
							}
							// Success replaces the list without comparing query to the current
							// text; only the failure path makes that check.
							mSuggAdapter.setList(list, true);
						}

						@Override
						public void onFailure(FailedInfo info) {
							if (isFinishOrDestroy()) {
								return;
							}
							// Clears only if the text is unchanged, so a late failure for stale
							// input does not wipe suggestions shown for newer text.
							if (query.equals(mEdit.getText().toString().trim())) {
								mSuggAdapter.clear();
							}
						}
					});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// A missing extra defaults to 0, the first SearchScope constant; an ordinal outside the
		// enum throws ArrayIndexOutOfBoundsException.
		mSearchType = SearchScope.values()[getIntent().getIntExtra(INTENT_KEY_SEARCHTYPE, 0)];
		mSearchWord = getIntent().getStringExtra(INTENT_KEY_SEARCHWORD);

		initView();
		// A null or empty word opens home with the keyboard; any other word goes straight to
		// results.
		if (TextUtils.isEmpty(mSearchWord)) {
			showMainSearchHome();
		} else {
			gotoSearchResult();
		}
	}

	private void gotoSearchResult() {
		// Making the title container focusable lets showUISearchResult pull focus off the edit
		// box, which hides the keyboard through the edit box's focus listener.
		mRlTitleContainer.setFocusable(true);
		mRlTitleContainer.setFocusableInTouchMode(true);
		String url = UrlConfig.buildSearchUrl(mSearchWord, mSearchType);
		if (TextUtils.isEmpty(url)) {
			SogouLog.warn("cannot reach here");
			return;
		}
		// setText fires the TextWatcher, which switches to the suggestion view, so
		// showUISearchResult must come after it for the result view and VIEW_SEARCHRESULT to win.
		mEdit.setText(mSearchWord);
		showUISearchResult(url);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsHelper.onEvent("find_search_pageview");
		mWebViewResult.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mWebViewResult.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops the debounced suggestion task so it cannot fire after the activity is gone.
		mHandler.removeCallbacks(mSuggRunnable);
		mWebViewResult.destroy();
		mWebViewResult = null;
		cancelCurrentHttpRequest();
	}

	private void initView() {
		searchRecomment = (LinearLayout) findViewById(R.id.search_recomment);
		searchTitlebarBack = (SImageButton) findViewById(R.id.btn_search_titlebar_back);
		mRlTitleContainer = (SRelativeLayout) findViewById(R.id.rl_search_titlebar_container);
		mProgressBar = (SRelativeLayout) findViewById(R.id.progress_rl);
		mLlHistoryContainer = (SLinearLayout) findViewById(R.id.ll_search_history_container);
		mLlSuggContainer = (SLinearLayout) findViewById(R.id.ll_search_sugg_container);
		homeSearchMain = (ScrollView) findViewById(R.id.home_search_main);
		mBtnClear = (SImageButton) findViewById(R.id.btn_search_titlebar_clear);
		changeSearchHotWord = (LinearLayout) findViewById(R.id.change_search_hot_word);
		mBtnSearch = (STextView) findViewById(R.id.btn_search_titlebar_search);

		mBtnSearch.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);
		searchTitlebarBack.setOnClickListener(this);
		changeSearchHotWord.setOnClickListener(this);

		mListHistory = (SearchHistoryListView) findViewById(R.id.lv_search_history);
		mListSugg = (SListView) findViewById(R.id.lv_search_sugg_list);

		// This single view is the clear-history button for both adapters, and each adapter sets
		// its visibility in setList and clear.
		View view = findViewById(R.id.ll_search_sugg_clearhistory);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsHelper.onEvent("find_search_history_clear");
				onClearHistoryClick();
			}
		});

		mHistoryAdapter = new SearchWordAdapter(this, new ArrayList<String>(), this, view, SearchWordAdapter.SEARCH_HISTORY);
		mListHistory.setAdapter(mHistoryAdapter);
		mListHistory.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				AnalyticsHelper.onEvent("find_search_history_click");
				startSearch(mHistoryAdapter.getItem(position));
			}
		});

		mSuggAdapter = new SearchWordAdapter(this, new ArrayList<String>(), this, view, SearchWordAdapter.SEARCH_SUGG);
		mListSugg.setAdapter(mSuggAdapter);
		mListSugg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				AnalyticsHelper.onEvent("find_search_suggestion_click");
				startSearch(mSuggAdapter.getItem(position));
			}
		});

		initEditText();
		initWebViewHome();
		initWebViewSearchResult();
		initRecommandSearchView();
		refreshRecommandSearchView();
	}

	private void initEditText() {
		mEdit = (SEditText) findViewById(R.id.edit_search_titlebar);
		mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean onFocus) {
				if (!onFocus) {
					StatusBarUtils.hideSoftInput(SearchActivity.this);
				}
			}
		});
		mEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action with non-empty text starts a search; returning false
				// leaves the editor's own handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!TextUtils.isEmpty(mEdit.getText().toString())) {
						onSearchClick();
					}
				}
				return false;
			}
		});
		mSearchTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is trimmed, so input of only spaces counts as empty: the button reads
				// cancel and home is shown.
				String str = mEdit.getText().toString().trim();
				onSearchTextChanged(str);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		mEdit.addTextChangedListener(mSearchTextWatcher);
	}

	private void showSoftInputKeyboard() {
		Handler handler = new Handler();
		// Runs 500 ms later, by which time the activity may have finished; the isFinishOrDestroy
		// check then makes it do nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishOrDestroy()) {
					return;
				}
				StatusBarUtils.showSoftInput(SearchActivity.this, mEdit);
				mRlTitleContainer.setFocusable(true);
				mRlTitleContainer.setFocusableInTouchMode(true);// 防止弹出键盘
			}
		}, 500);

	}

	private void initWebViewHome() {
		new NetErrorView(this);

	}

	private void initWebViewSearchResult() {
		NetErrorView errorView = new NetErrorView(this);
		errorView.setOnRefreshClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchResultRefreshClick();
			}
		});
		mWebViewResult = (ErrorPageWebView) findViewById(R.id.webview_search_result);
		mWebViewResult.initErrorPage(errorView);
		mWebViewResult.setCustomWebViewClient(new CustomWebViewClient() {
			@Override
			protected boolean shouldInterceptUrl(SWebView view, String url) {
				SogouLog.infoWithTag("tester", "url = " + url);
				return false;
			}

			@Override
			protected String resolveUrl(SWebView view, String url) {
				return super.resolveUrl(view, url);
			}
		});

		ProgressBarController progressBarController = new ProgressBarController(this, findViewById(R.id.view_base_webview_progress),
				findViewById(R.id.progress_rl));
		new WebChromeClientBinder(this, mWebViewResult, new BrowserChromeClient(this, progressBarController));
		// Exposes the JS bridge to pages in the result view under the name JSInvoker.
		mWebViewResult.addJavascriptInterface(JSInvokerFactory.createInstance(this, mWebViewResult), "JSInvoker");

	}

	private void showUISugg() {
		SogouLog.errorWithTag("tester", "showUISugg");
		homeSearchMain.setVisibility(View.GONE);
		mLlSuggContainer.setVisibility(View.VISIBLE);
		mWebViewResult.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		showSearchSugg();
		mViewState = VIEW_SUGG;
	}

	private void showMainSearchHome() {
		// Also runs each time the text becomes empty, so clearing the box reopens the keyboard and
		// reloads history from the database.
		showSoftInputKeyboard();
		mBtnClear.setVisibility(View.GONE);
		mLlSuggContainer.setVisibility(View.GONE);// 显示搜索首页
		mLlHistoryContainer.setVisibility(View.VISIBLE);
		homeSearchMain.setVisibility(View.VISIBLE);
		mWebViewResult.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		showSearchHistory();
		mViewState = VIEW_HOME;
	}

	private void showUISearchResult(String url) {
		AnalyticsHelper.onEvent("find_searchpage_show");
		mLlSuggContainer.setVisibility(View.GONE);// 显示搜索结果
		homeSearchMain.setVisibility(View.GONE);
		mWebViewResult.setVisibility(View.VISIBLE);
		mWebViewResult.setVisibility(View.VISIBLE);

		// With the error page up and no network, a toast replaces the reload and the error page
		// stays; in every other case the URL is loaded.
		if (mWebViewResult.isShowErrorPage() && !NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.show(SearchActivity.this, R.string.network_no_alert);
		} else {
			mWebViewResult.loadUrl(url);
		}
		// Focus moving off the edit box fires its focus listener, which hides the soft keyboard.
		mRlTitleContainer.requestFocus();
		mViewState = VIEW_SEARCHRESULT;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_search_titlebar_search:
			onSearchClick();
			break;
		case R.id.btn_search_titlebar_back:
			onBackClick();
			break;
		case R.id.btn_search_titlebar_clear:
			onClearClick();
			break;
		case R.id.change_search_hot_word:
			AnalyticsHelper.onEvent("find_search_refresh_click");
			// curPage only grows; refreshRecommandSearchView wraps it with a modulo over the word
			// count.
			curPage++;
			refreshRecommandSearchView();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		onBackClick();
	}

	private void onBackClick() {
		exit();
	}

	private void exit() {
		finish();
		overridePendingTransition(0, 0);
	}

	private void onClearClick() {
		mEdit.setText("");
	}

	private void onSearchResultRefreshClick() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			// Reloads mSearchWord, the word of the latest search.
			if (!("").equals(mSearchWord)) {
				String url = UrlConfig.buildSearchUrl(mSearchWord, mSearchType);
				mWebViewResult.loadUrl(url);
			}
		} else {
			ToastUtils.show(SearchActivity.this, R.string.network_no_alert);
		}
	}

	private void onSearchClick() {
		// With the button labelled cancel, a tap leaves the screen from home and returns to home
		// from suggestions. Otherwise the trimmed text is searched, and startSearch ignores it if
		// it is empty.
		if (mBtnSearch.getText().equals(getString(R.string.cancel))) {
			if (mViewState == VIEW_HOME) {
				exit();
			} else if (mViewState == VIEW_SUGG) {
				showMainSearchHome();
			} else {
				SogouLog.warn("cannot reach here");
			}
		} else {
			startSearch(mEdit.getText().toString().trim());
		}
	}

	private void onClearHistoryClick() {
		CustomAlertDialog dialog = new CustomAlertDialog(SearchActivity.this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage(R.string.search_clear_history_message);
		dialog.setCallback(new SimpleDialogCallback() {
			@Override
			public void onConfirm() {
				// Rows are deleted from the database first, and only once the user confirms.
				SearchHistoryStore.clear();
				mHistoryAdapter.clear();
			}
		});
		dialog.show();
	}

	private void initRecommandSearchView() {
		recommandSearchViews = new TextView[HISTORY_COUNT_MAX];
		TextView historyWord0 = (TextView) findViewById(R.id.recommand_search_word1);
		recommandSearchViews[0] = historyWord0;
		TextView historyWord1 = (TextView) findViewById(R.id.recommand_search_word2);
		recommandSearchViews[1] = historyWord1;
		TextView historyWord2 = (TextView) findViewById(R.id.recommand_search_word3);
		recommandSearchViews[2] = historyWord2;
		TextView historyWord3 = (TextView) findViewById(R.id.recommand_search_word4);
		recommandSearchViews[3] = historyWord3;
	}

	private void refreshRecommandSearchView() {
		List<String> recommand = RecommandWordStore.getAll();
		// Fewer than four words hides the section, since each page shows exactly four. getAll
		// never returns null, so the null branches are not taken.
		if (recommand != null && recommand.size() < 4) {
			searchRecomment.setVisibility(View.GONE);
		} else {
			searchRecomment.setVisibility(View.VISIBLE);
			if (recommand != null) {
				for (int i = 0; i < 4; i++) {
					// Each page takes the next four words and wraps around: with six words and
					// curPage 1 the indices are 4, 5, 6 % 6 = 0 and 7 % 6 = 1.
					int index = (curPage * 4 + i) % recommand.size();
					recommandSearchViews[i].setText(recommand.get(index));
					recommandSearchViews[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							AnalyticsHelper.onEvent("find_search_hotword_click");
							TextView textView = (TextView) view;
							// Uses the label text at click time, so the word searched is the one
							// currently shown after paging.
							startSearch(textView.getText().toString());
						}
					});
				}
			}

		}
	}

	private void startSearch(String word) {
		// Both guards return before any state changes, so an empty word or an empty URL leaves the
		// screen as it is.
		if (TextUtils.isEmpty(word)) {
			SogouLog.warn("cannot reach here");
			return;
		}
		String url = UrlConfig.buildSearchUrl(word, mSearchType);
		if (TextUtils.isEmpty(url)) {
			SogouLog.warn("cannot reach here");
			return;
		}
		StatusBarUtils.hideSoftInput(SearchActivity.this);// 隐藏软键盘
		SearchHistoryStore.addQuery(word);
		mSearchWord = word;
		// Setting the text fires the TextWatcher and briefly shows suggestions; showUISearchResult
		// then switches to results, so this order matters.
		mEdit.setText(word);
		showUISearchResult(url);
		// Moves the cursor to the end of the word just written.
		Selection.setSelection(mEdit.getText(), mEdit.getText().length());

		Map<String, String> map = new HashMap<String, String>();
		map.put("query_content", word);
		// Any scope other than ARTICLE is reported as pubnum.
		map.put("type", mSearchType == SearchScope.ARTICLE ? "article" : "pubnum");
		AnalyticsHelper.onEventWithParams("search", map);
	}

	private void onSearchTextChanged(String searchText) {
		if (TextUtils.isEmpty(searchText)) {
			mBtnSearch.setText(R.string.cancel);
			mBtnClear.setVisibility(View.GONE);
			showMainSearchHome();
		} else {
			mBtnClear.setVisibility(View.VISIBLE);
			// Changes the label only when it reads cancel, so ordinary keystrokes do not reset it.
			if (mBtnSearch.getText().equals(getString(R.string.cancel))) {
				mBtnSearch.setText(R.string.search);
			}
			showUISugg();
		}
	}

	private void showSearchHistory() {
		List<String> list = SearchHistoryStore.getRecent(HISTORY_COUNT_MAX);
		if (list.size() > 0) {
			mLlHistoryContainer.setVisibility(View.VISIBLE);
			// false puts the adapter in history mode, which picks the history text color and shows
			// the clear-history view for a non-empty list.
			mHistoryAdapter.setList(list, false);
		} else {
			mLlHistoryContainer.setVisibility(View.GONE);
		}

	}

	private void showSearchSugg() {
		// Offline, the list is cleared at once and no request is queued.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			mSuggAdapter.clear();
		} else {
			AnalyticsHelper.onEvent("find_search_suggestion");
			// Cancels the running request and any pending task before reposting, so a burst of
			// keystrokes ends in one request for the final text.
			cancelCurrentHttpRequest();
			mHandler.removeCallbacks(mSuggRunnable);
			mHandler.postDelayed(mSuggRunnable, QUERY_DELAY);
		}
	}

	private void cancelCurrentHttpRequest() {
		if (mCurrentRequestHandle != null && !mCurrentRequestHandle.isFinished()) {
			boolean result = mCurrentRequestHandle.cancel(true);
			SogouLog.info("cancel sugg http request , result = " + result);
		}
	}

	@Override
	public void onUpArrowClick(String query) {
		// Writing the word fires the TextWatcher, so suggestions are fetched for it; selectAll
		// lets the next keystroke replace it.
		mEdit.setText(query);
		mEdit.selectAll();
	}
}
