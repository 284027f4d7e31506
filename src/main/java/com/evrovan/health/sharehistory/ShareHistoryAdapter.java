/*
 * Lists share-history records in one of three row layouts and opens the tapped article. Each
 * record's view type is its article type, which onCreateViewHolder maps to a layout: 0 has no
 * picture, 2 has three thumbnails, and any other value has one. Every holder first binds the title
 * and share date through the shared base class, which stores the bound record in a field that the
 * picture holders then read for images. deleteData only updates the in-memory list, so callers
 * remove the stored row themselves.
 */
package com.evrovan.health.sharehistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evrovan.health.R;
import com.evrovan.health.base.AnalyticsHelper;
import com.evrovan.health.base.adapter.BaseViewHolder;
import com.evrovan.health.base.adapter.EasyListAdapter;
import com.evrovan.health.base.widget.MutilLineTextView;
import com.evrovan.health.read.ReadSource;
import com.evrovan.health.read.activity.ReadDetailActivity;
import com.evrovan.health.read.entity.NewsEntity;
import com.taltevel.common.util.DensityUtils;
import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.imagecache.RecyclingImageView;

public class ShareHistoryAdapter extends EasyListAdapter<ShareRecord> implements AdapterView.OnItemClickListener {

    public ShareHistoryAdapter(Context context) {
        super(context);

    }

    @Override
    public int getItemViewType(int position) {
        // Records without an article report type 0, so they fall back to the text-only row.
        return getList().get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // The list view keeps a separate recycling pool for each type from 0 to this count minus
        // one, so every value returned by getItemViewType must stay below it.
        return 6;
    }

    /**
     * Removes the first entry equal to the record, if present, and refreshes the list either way;
     * the database is not touched here.
     */
    public void deleteData(ShareRecord record) {
        if (getList() != null && getList().contains(record)) {
            getList().remove(record);
        }
        notifyDataSetChanged();
    }

    /**
     * Sizes one thumbnail cell so three fit across the screen between the side padding with two
     * gaps, at a 14:11 width-to-height ratio. For example, on a 1080px-wide screen where 4dp is
     * 12px and 14dp is 42px, the width is (1080 - 24 - 42 - 42) / 3 = 324 and the height is 324 *
     * 11 / 14 = 254 after integer division.
     */
    private void setFrameLayoutScale(View container) {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        int margin = DensityUtils.dp2px(4.0F);
        int padding_left = DensityUtils.dp2px(14.0F);
        int padding_right = DensityUtils.dp2px(14.0F);
        // 屏幕宽度
        int screenW = (int) DensityUtils.getScreenWidth();
        int picW = (screenW - margin * 2 - padding_left - padding_right) / 3;
        int picH = picW * 11 / 14;
        layoutParams.height = picH;
        layoutParams.width = picW;
        container.setLayoutParams(layoutParams);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly as the list index, and the article is opened with the
        // Share read source.
        ShareRecord item = getItem(position);
        ReadDetailActivity.gotoActivity(getContext(), item.getArticle(), ReadSource.Share);
        AnalyticsHelper.onEvent("share_page_article_click");
    }

    @Override
    protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        ShareItemViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new NoPicViewHolder(context, parent, R.layout.adapter_common_list_no_pic);
                break;
            case 2:
                viewHolder = new MorePicViewHolder(context, parent, R.layout.adapter_common_list_more_pic);
                break;
            // Every type other than 0 and 2, including unknown ones, gets the single-picture row.
            default:
                viewHolder = new OnePicViewHolder(context, parent, R.layout.adapter_common_list_one_pic);
                break;
        }

        return viewHolder;
    }

    private abstract class ShareItemViewHolder extends BaseViewHolder {
        /**
         * Record of the row being bound; it is set at the start of each bind and read by
         * subclasses, so they must call super.onBindViewHolder before using it.
         */
        ShareRecord item;

        public ShareItemViewHolder(Context context, ViewGroup parent, int itemResourceId) {
            super(context, parent, itemResourceId);
        }

        @Override
        public void onBindViewHolder(int position) {
            item = ShareHistoryAdapter.this.getItem(position);
            bindTitle();
            bindDate();
        }

        public void bindTitle() {
            // The title view is cast to the custom multi-line text view, so the layout must use
            // that type for this id.
            MutilLineTextView tv = (MutilLineTextView) get(R.id.tv_common_title);
            tv.setText(item.getTitle());
        }

        public void bindDate() {
            setText(R.id.tv_common_date, item.getShareTimeText());
        }
    }

    private class NoPicViewHolder extends ShareItemViewHolder {
        public NoPicViewHolder(Context context, ViewGroup parent, int itemResourceId) {
            super(context, parent, itemResourceId);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);

        }
    }

    private class OnePicViewHolder extends ShareItemViewHolder {
        public OnePicViewHolder(Context context, ViewGroup parent, int itemResourceId) {
            super(context, parent, itemResourceId);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);
            NewsEntity entity = item.getArticle();
            setVisibility(R.id.iv_common_item_tv, item.isTv() ? View.VISIBLE : View.GONE);
            try {
                // The placeholder is set before loading so a recycled row never keeps the previous
                // record's picture when the new article has no image. Any exception here, such as
                // from a record with no article, is swallowed and leaves the row as bound so far.
                setImageResource(R.id.iv_common_item_thumble, R.drawable.home_default_pic_6_01);
                if (entity.getImageList() != null && entity.getImageList().size() >= 1) {
                    ImageCacheManager.getInstance().load(entity.getImageList().get(0),
                            (ImageView) get(R.id.iv_common_item_thumble));
                }
            } catch (Exception exception) {

            }
        }
    }

    private class MorePicViewHolder extends ShareItemViewHolder {
        public MorePicViewHolder(Context context, ViewGroup parent, int itemResourceId) {
            super(context, parent, itemResourceId);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);
            NewsEntity entity = item.getArticle();
            View view1 = get(R.id.iv_common_list_item_1);
            View view2 = get(R.id.iv_common_list_item_2);
            View view3 = get(R.id.iv_common_list_item_3);
            // All three cells are resized and given the placeholder on every bind before up to
            // three images load; with two images, the third cell keeps the placeholder.
            setFrameLayoutScale(view1);
            setFrameLayoutScale(view2);
            setFrameLayoutScale(view3);
            setImageResource(R.id.iv_common_list_item_1, R.drawable.home_default_pic_6_01);
            setImageResource(R.id.iv_common_list_item_2, R.drawable.home_default_pic_6_01);
            setImageResource(R.id.iv_common_list_item_3, R.drawable.home_default_pic_6_01);
            if (entity.getImageList() != null) {
                int size = entity.getImageList().size();
                if (size > 0) {
                    ImageCacheManager.getInstance().load(entity.getImageList().get(0),
                            (RecyclingImageView) get(R.id.iv_common_list_item_1));
                }
                if (size > 1) {
                    ImageCacheManager.getInstance().load(entity.getImageList().get(1),
                            (RecyclingImageView) get(R.id.iv_common_list_item_2));
                }
                if (size > 2) {
                    ImageCacheManager.getInstance().load(entity.getImageList().get(2),
                            (RecyclingImageView) get(R.id.iv_common_list_item_3));
                }
            }
        }
    }
}
