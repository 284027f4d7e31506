/*
 * List adapter used for both the history and the suggestion lists of the search screen. Each row
 * shows a word and an arrow button that passes the word to OnUpArrowListener. The type fixed at
 * construction controls the dividers. The flag given to each setList call picks the text color and
 * decides whether the shared clear-history view is shown.
 */
package com.evrovan.health.search;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.base.adapter.BaseViewHolder;
import com.evrovan.health.base.adapter.EasyListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchWordAdapter extends EasyListAdapter<String> {

	private OnUpArrowListener mListener;
	/**
	 * Set by each setList call and read at bind time to choose the row color.
	 */
	private boolean mIsSugg = false;
	/**
	 * The same view is handed to both adapters, so whichever adapter last calls setList or clear
	 * decides its visibility.
	 */
	private View mViewClearHistory;
	private int mType;

	public static final int SEARCH_HISTORY = 0;
	public static final int SEARCH_SUGG = 1;

	public interface OnUpArrowListener {
		void onUpArrowClick(String query);
	}

	public SearchWordAdapter(Context context, List<String> list, OnUpArrowListener listener, View viewClearHistory,
			int type) {
		super(context, list);
		mListener = listener;
		mViewClearHistory = viewClearHistory;
		mType = type;
	}

	@Override
	protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int layoutType) {
		return new BaseViewHolder(context, viewGroup, R.layout.adapter_search_sugg) {
			@Override
			public void onBindViewHolder(int position) {
				final String word = SearchWordAdapter.this.getItem(position);
				TextView divider = (TextView) get(R.id.divider);
				setText(R.id.tv_search_sugg_item, word);
				setTextColor(R.id.tv_search_sugg_item, getContext().getResources()
						.getColor(mIsSugg ? R.color.generic_text_normal : R.color.text_history));
				if (mType == SearchWordAdapter.SEARCH_SUGG) {
					// In suggestion lists only the last row's divider is visible; history rows
					// leave the divider as the layout sets it.
					divider.setVisibility(position == (SearchWordAdapter.this.getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
				}
				setOnClickListener(R.id.btn_search_sugg_item, new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mListener != null) {
							// Passes on the word bound to this row, captured when the row was
							// bound.
							mListener.onUpArrowClick(word);
						}
					}
				});
			}
		};
	}

	/**
	 * @param isSugg
	 *            是联想词还是历史
	 */
	public void setList(List<String> list, boolean isSugg) {
		mIsSugg = isSugg;
		// Hidden for suggestions or an empty list, so a three-word history list shows it. A null
		// list throws here.
		mViewClearHistory.setVisibility((isSugg || list.size() <= 0) ? View.GONE : View.VISIBLE);
		super.setList(list);
	}

	public void clear() {
		// History mode with an empty list already hides the view, and it also resets mIsSugg to
		// false.
		setList(new ArrayList<String>(), false);
		mViewClearHistory.setVisibility(View.GONE);
	}

}
