/*
 * Binds collected articles to three row layouts and opens the article on tap. An item's video type
 * picks the view type: 0 gives no picture, 2 gives three pictures, and any other value gives one
 * picture. Each holder first binds the title and collection time into the shared item field.
 * Subclasses then add thumbnails, setting a placeholder before loading so recycled rows don't keep
 * stale images.
 */
package com.evrovan.health.collect;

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

public class CollectListAdapter extends EasyListAdapter<CollectEntity> implements AdapterView.OnItemClickListener {

    public CollectListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The ListView requires this value to lie in 0..5, given the six types declared below.
        return getList().get(position).getVideoType();
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    private void setFrameLayoutScale(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Example at density 3 with a 1080 px screen: padding 12 px and gaps 42 px each give (1080
        // − 24 − 84) / 3 = 324 px wide and 324 × 11 / 14 = 254 px high.
        int padding = DensityUtils.dipToPx(16 - 12);
        int space1 = DensityUtils.dipToPx(14);
        int space2 = DensityUtils.dipToPx(14);
        int width = ((int) DensityUtils.getScreenWidth() - padding * 2 - space1 - space2) / 3;
        int height = width * 11 / 14;
        lp.height = height;
        lp.width = width;
        view.setLayoutParams(lp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly as the list index; the detail screen opens with the
        // Collect source and the click is then logged.
        CollectEntity entity = getItem(position);
        ReadDetailActivity.gotoActivity(getContext(), entity.getNews(), ReadSource.Collect);
        AnalyticsHelper.onEvent("collection_page_article_click");
    }

    @Override
    protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        switch (viewType) {
            case 0:
                holder = new NoPicHolder(context, parent, R.layout.adapter_common_list_no_pic);
                break;
            case 2:
                holder = new ThreePicHolder(context, parent, R.layout.adapter_common_list_more_pic);
                break;
            default:
                holder = new OnePicHolder(context, parent, R.layout.adapter_common_list_one_pic);
                break;
        }
        return holder;
    }

    public void deleteData(CollectEntity removeEntity) {
        // Removal uses equals; the list is refreshed even when nothing was removed.
        if (null != getList() && getList().contains(removeEntity)) {
            getList().remove(removeEntity);
        }
        notifyDataSetChanged();
    }

    private abstract class BaseCollectHolder extends BaseViewHolder {

        /**
         * Refreshed on every bind; subclasses read it only after calling super.onBindViewHolder.
         */
        CollectEntity item;

        public BaseCollectHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void onBindViewHolder(int position) {
            item = CollectListAdapter.this.getItem(position);

            bindTitle();
            bindDate();
        }

        public void bindTitle() {
            MutilLineTextView txtTitle = (MutilLineTextView) get(R.id.tv_common_title);
            txtTitle.setText(item.getTitle());
        }

        public void bindDate() {
            setText(R.id.tv_common_date, item.formatCollectTime());
        }
    }

    private class NoPicHolder extends BaseCollectHolder {

        public NoPicHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);
        }
    }

    private class OnePicHolder extends BaseCollectHolder {

        public OnePicHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);

            NewsEntity news = item.getNews();
            // The video marker shows only for video items.
            setVisibility(R.id.iv_common_item_tv, item.isVideo() ? View.VISIBLE : View.GONE);

            // The placeholder is set first, then the first image is loaded. Any exception,
            // including one from a missing news object, leaves the placeholder in place.
            try {
                setImageResource(R.id.iv_common_item_thumble, R.drawable.home_default_pic_6_01);
                if (news.getImageList() != null && news.getImageList().size() >= 1) {
                    ImageCacheManager.getInstance().load(news.getImageList().get(0), (ImageView) get(R.id.iv_common_item_thumble));
                }
            } catch (Exception e) {
            }
        }
    }

    private class ThreePicHolder extends BaseCollectHolder {

        public ThreePicHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void onBindViewHolder(int position) {
            super.onBindViewHolder(position);

            NewsEntity news = item.getNews();
            // All three boxes are resized on every bind so each row follows the current screen
            // width.
            setFrameLayoutScale(get(R.id.iv_common_list_item_1));
            setFrameLayoutScale(get(R.id.iv_common_list_item_2));
            setFrameLayoutScale(get(R.id.iv_common_list_item_3));
            setImageResource(R.id.iv_common_list_item_1, R.drawable.home_default_pic_6_01);
            setImageResource(R.id.iv_common_list_item_2, R.drawable.home_default_pic_6_01);
            setImageResource(R.id.iv_common_list_item_3, R.drawable.home_default_pic_6_01);
            // Up to three images are loaded in order; with only two, the third box keeps the
            // placeholder.
            if (news.getImageList() != null) {
                int size = news.getImageList().size();
                if (size > 0) {
                    ImageCacheManager.getInstance().load(news.getImageList().get(0), (RecyclingImageView) get(R.id.iv_common_list_item_1));
                }
                if (size > 1) {
                    ImageCacheManager.getInstance().load(news.getImageList().get(1), (RecyclingImageView) get(R.id.iv_common_list_item_2));
                }
                if (size > 2) {
                    ImageCacheManager.getInstance().load(news.getImageList().get(2), (RecyclingImageView) get(R.id.iv_common_list_item_3));
                }
            }
        }
    }
}
