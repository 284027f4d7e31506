/*
 * Footer view for a list that shows one of five states: initial, loading, no more items, no more
 * items with a retry hint, and empty. Each show method sets the label text and shows or hides the
 * progress bar. Only showLoading makes the spinner visible. The view is inflated without a parent,
 * and callers attach it themselves through getRootView.
 */
package com.evrovan.health.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.widget.SProgressBar;
import com.evrovan.widget.STextView;

/**
 * 列表上拉加载更多或重新刷新
 */
public class LoadMoreView {
    private Context context;
    private View rootView;
    private STextView loadMoreText;
    private SProgressBar progressBar;

    public LoadMoreView(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with a null parent means the layout's root layout parameters are not applied
        // until the caller adds the view to a list.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.layout_read_list_load_more, null);
        loadMoreText = (STextView) rootView.findViewById(R.id.tv_base_load_more);
        progressBar = (SProgressBar) rootView.findViewById(R.id.pb_base_load_more);
        // Starts in the initial state with the spinner hidden, the same as showInit.
        loadMoreText.setText(context.getString(R.string.read_list_news_init));
        progressBar.setVisibility(View.GONE);
    }

    public void showLoading() {
        loadMoreText.setText(context.getString(R.string.loading_more));
        // The only state that shows the spinner; every other show method hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showTryRefresh() {
        loadMoreText.setText(R.string.read_list_news_no_more_and_tryrefresh);
        progressBar.setVisibility(View.GONE);
    }

    public void showNoMore() {
        loadMoreText.setText(R.string.read_list_news_no_more);
        progressBar.setVisibility(View.GONE);
    }

    public void showEmpty() {
        loadMoreText.setText(R.string.read_list_refresh_empty);
        progressBar.setVisibility(View.GONE);
    }

    public void showInit() {
        loadMoreText.setText(R.string.read_list_news_init);
        progressBar.setVisibility(View.GONE);
    }

    public View getRootView() {
        return rootView;
    }
}
