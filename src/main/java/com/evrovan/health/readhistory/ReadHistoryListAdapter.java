/*
 * Backs the history list with a flat list in which each date header row comes before the article
 * rows it groups. Each row's view type is the item's type, and PinnedSectionListView pins the
 * header rows. Every view holder records the type it was built for, so a recycled view is reused
 * only for a row of the same type. Taps on article rows are forwarded to the activity. Deletion
 * also drops a header that is left with no articles.
 */
package com.evrovan.health.readhistory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.widget.ptr.PinnedSectionListView;
import com.evrovan.widget.STextView;
import com.evrovan.widget.SView;

import java.util.List;

public class ReadHistoryListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PinnedSectionListView.PinnedSectionListAdapter {

	private ReadHistoryListActivity mActivity = null;
	private List<ReadHistoryItem> newsFavItemLists = null;
	private LayoutInflater mInflater = null;

	public ReadHistoryListAdapter(ReadHistoryListActivity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
	}

	/**
	 * The given list is stored as is. Null is allowed and makes getCount return 0.
	 */
	public void setData(List<ReadHistoryItem> list) {
		newsFavItemLists = list;
		notifyDataSetChanged();
	}

	/**
	 * The header before the item is removed too when the item was its only article, meaning the
	 * row after is a header or the list ends. For [G1, A, G2, B], deleting B removes G2 and B,
	 * leaving [G1, A]. Deleting A instead finds G1 before it and G2 after it, leaving [G2, B].
	 */
	public void deleteData(ReadHistoryItem item) {
		if (newsFavItemLists != null && newsFavItemLists.contains(item)) {
			int index = newsFavItemLists.indexOf(item);
			if (index == 1 && newsFavItemLists.size()==1) {
				newsFavItemLists.clear();
			} else {
				ReadHistoryItem _item = newsFavItemLists.get(index - 1);
				if (index+1 >= newsFavItemLists.size()) {
					if (_item.getType() == ReadHistoryItem.TYPE_GROUP) {
						newsFavItemLists.remove(_item);
					}
				} else if (newsFavItemLists.get(index + 1).getType() == ReadHistoryItem.TYPE_GROUP
						&& _item.getType() == ReadHistoryItem.TYPE_GROUP) {
					// remove group.
					newsFavItemLists.remove(_item);
				}
				newsFavItemLists.remove(item);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return newsFavItemLists == null ? 0 : newsFavItemLists.size();
	}

	@Override
	public ReadHistoryItem getItem(int position) {
		ReadHistoryItem item = null;
		if (newsFavItemLists != null && position >= 0
				&& position < newsFavItemLists.size()) {
			item = newsFavItemLists.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, and the activity relies on this when it indexes the adapter
		// with the long-click id.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position) != null ? getItem(position).getType() : -1;
	}
	
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType==ReadHistoryItem.TYPE_GROUP;
	}
	
	@Override
	public int getViewTypeCount() {
		// There are two view types, TYPE_GROUP 0 and TYPE_ITEM 1, so every valid getItemViewType
		// result falls within this count.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReadHistoryItem item = getItem(position);
		ItemViewHolder holder = null;
		// If the holder's type does not match, a fresh layout and holder are inflated; header rows
		// get a GroupViewHolder.
		if (convertView != null&&((ItemViewHolder)convertView.getTag()).getViewType()==item.getType()) {
			holder = (ItemViewHolder) convertView.getTag();
		} else {
			switch (item.getType()) {
			case ReadHistoryItem.TYPE_GROUP:
				convertView = mInflater.inflate(R.layout.adapter_readhistory_list_group_item, parent, false);
				holder = new GroupViewHolder();
				holder.title = (STextView) convertView.findViewById(R.id.tv_content);
				break;
			case ReadHistoryItem.TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.adapter_readhistory_list_item, null);
				holder = new ItemViewHolder();
				holder.title = (STextView) convertView.findViewById(R.id.tv_title);
				holder.divider = (SView) convertView.findViewById(R.id.v_divider);
				break;
			}
			convertView.setTag(holder);
		}
		buildView(holder, item, position);
		return convertView;
	}

	private void buildView(ItemViewHolder holder, ReadHistoryItem item, int position) {
		switch (item.getType()) {
		case ReadHistoryItem.TYPE_GROUP:
			holder.title.setText(item.getDateText());
			break;
		case ReadHistoryItem.TYPE_ITEM:
			holder.title.setText(item.getArticleTitle());
			holder.divider.setVisibility(View.VISIBLE);
			// The divider is hidden under an article directly followed by a header, which is the
			// last article of any group except the final one. Position 0 and the last row always
			// keep the divider.
			if (position>0&&(position+1<getCount())&&getItem(position+1).getType()==ReadHistoryItem.TYPE_GROUP) {
				holder.divider.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getItemViewType(position) != ReadHistoryItem.TYPE_GROUP) {
			ReadHistoryItem item = getItem(position);
			mActivity.gotoReadActivity(item);
			AnalyticsHelper.onEvent("history_page_article_click");
		}
	}
	
	/**
	 * Header holders leave divider null. buildView touches divider only for TYPE_ITEM rows.
	 */
	class ItemViewHolder {
		STextView title;
		SView divider;
		
		protected int getViewType() {
			return ReadHistoryItem.TYPE_ITEM;
		}
	}
	
	class GroupViewHolder extends ItemViewHolder {
		
		@Override
		protected int getViewType() {
			return ReadHistoryItem.TYPE_GROUP;
		}
	}
}
