/*
 * Binds a list of ReadItem rows to a pinned-section list view, choosing a holder per row from the
 * item's type code. The four article types get a NewsItemHolder with a type-specific layout. A
 * card row gets a CardHolder that builds one CardItemHolder child per article in its SubjectItem.
 * All holders hand field filling to NewsItemRenderer.bindByType and route taps to the single
 * NewsAdapterListener; while that listener is null, taps do nothing.
 */
package com.evrovan.health.read.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.base.adapter.BaseViewHolder;
import com.evrovan.health.base.adapter.CompositeViewHolder;
import com.evrovan.health.base.adapter.EasyListAdapter;
import com.evrovan.health.base.widget.ptr.PinnedSectionListView;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.ReadItem;
import com.evrovan.health.read.entity.SubjectItem;
import com.evrovan.health.read.widget.MoreItemView;
import com.evrovan.health.utils.ReadItemUtils;
import com.taltevel.common.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends EasyListAdapter<ReadItem>
        implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Tap callbacks; position is the row's list position, and articlePosition is the index inside
     * a card's article list.
     */
    public interface NewsAdapterListener {

        void onArticleClick(int position, NewsEntity news);

        void onCardClick(int position, SubjectItem subjectItem);

        void onCardArticleClick(int position, int articlePosition, SubjectItem subject, NewsEntity news);
    }

    private NewsAdapterListener mListener;

    public void setNewsAdapterListener(NewsAdapterListener mListener) {
        this.mListener = mListener;
    }

    public NewsAdapterListener getNewsAdapterListener() {
        return mListener;
    }

    public NewsAdapter(Context context, List<ReadItem> items) {
        super(context, items);
    }

    /**
     * A non-null list is copied into a new ArrayList before being handed on, so later edits to the
     * caller's list do not reach the adapter; null is passed through unchanged.
     */
    @Override
    public void setList(List<ReadItem> items) {
        if (items == null) {
            super.setList(items);
            return;
        }
        List<ReadItem> list = new ArrayList<>(items.size());
        list.addAll(items);
        super.setList(list);
    }

    @Override
    protected BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {

        // The type code chooses the row layout; the four article types share NewsItemHolder and
        // differ only in layout.
        switch (viewType) {
            case ItemTypes.VIEW_TYPE_NORMAL_TXT: {
                return new NewsItemHolder(parent, viewType, R.layout.adapter_read_list_no_pic);
            }
            case ItemTypes.VIEW_TYPE_NORMAL_1PICTURE: {
                return new NewsItemHolder(parent, viewType, R.layout.adapter_read_list_one_pic);
            }
            case ItemTypes.VIEW_TYPE_NORMAL_2_3PICTURE: {
                return new NewsItemHolder(parent, viewType, R.layout.adapter_read_list_more_pic);
            }
            case ItemTypes.VIEW_TYPE_NORMAL_BIG_PICTURE: {
                return new NewsItemHolder(parent, viewType, R.layout.adapter_read_list_one_big_pic);
            }
            case ItemTypes.VIEW_TYPE_CARD: {
                return new CardHolder(parent);
            }
        }
        // Every other code, including VIEW_TYPE_GROUP, falls through to the group layout.
        return new NewsItemHolder(parent, viewType, R.layout.adapter_read_list_group);
    }

    @Override
    public int getViewTypeCount() {
        // ItemTypes defines six codes, from -1 to 4.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // The type code is read from the item itself, so each item decides its own layout.
        return getList().get(position).getType();
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        return position == -1;
    }

    /**
     * One article row inside a card; position and card are fixed at construction and identify the
     * owning card row.
     */
    public class CardItemHolder extends BaseViewHolder {

        public final int position;

        public final SubjectItem card;

        public CardItemHolder(ViewGroup parent, int layoutId, int position, SubjectItem card) {
            super(NewsAdapter.this.getContext(), parent, layoutId);
            this.card = card;
            this.position = position;
        }

        @Override
        public void onBindViewHolder(final int position) {
            final NewsEntity news = card.getArticles().get(position);
            // Each article is rendered by its own type code, with its source shown.
            NewsItemRenderer.bindByType(this, news, news.getType(), position, true);
            getConvertView().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 触发当前的点击点击事件
                            if (mListener != null) {
                                // Reports both the card's list position and the article index,
                                // e.g. the second article of the card at row 5 gives (5, 1).
                                mListener.onCardArticleClick(CardItemHolder.this.position, position, CardItemHolder.this.card, news);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Row for a SubjectItem card: a header, a stack of article children and an optional more view,
     * bound in that order.
     */
    public class CardHolder extends CompositeViewHolder {

        private ViewGroup container;

        public CardHolder(ViewGroup container) {
            super(NewsAdapter.this.getContext(), container, R.layout.adapter_read_list_card);
            this.container = container;
        }

        @Override
        public void onBindItem(final int position) {
            // The item at a card position must be a SubjectItem, or this cast fails.
            final SubjectItem card = (SubjectItem) NewsAdapter.this.getItem(position);
            List<NewsEntity> articles = card.getArticles();
            bindHeader(position, card);
            bindArticles(position, card, articles);
            bindMore(position, card);
        }

        private void bindArticles(final int position, final SubjectItem card, List<NewsEntity> articles) {
            // Children are cleared first so a recycled card does not keep the articles from its
            // previous binding.
            clearChildren();
            for (int i = 0; i < articles.size(); i++) {
                addChild(new CardItemHolder(container, layoutForType(articles.get(i).getType()), position, card));
                // Dividers go only between articles: three articles get two dividers, and one
                // article gets none.
                if (i != articles.size() - 1) {
                    // 加入额外的分割线
                    View divider = ReadItemUtils.createDivider(getContext());
                    ((LinearLayout.LayoutParams) divider.getLayoutParams()).setMargins(
                            DensityUtils.dp2px(14f), 0, DensityUtils.dp2px(14f), 0);
                    // The 14dp side margins are set through a cast to LinearLayout.LayoutParams,
                    // so the divider must carry such params before it is added.
                    addView(divider);
                }
            }
        }

        private void bindHeader(final int position, final SubjectItem card) {
            TextView tvTitle = (TextView) get(R.id.tv_read_card_title);
            // Caps the title at 80% of the screen width, e.g. 864px on a 1080px-wide screen.
            tvTitle.setMaxWidth((int) (DensityUtils.getScreenWidth() * 0.8));
            tvTitle.setText(card.getTitle());
            // The channel tag is hidden when empty, so a reused view does not keep an old tag.
            if (!TextUtils.isEmpty(card.getSubjectTag())){
                this.setVisibility(R.id.tv_read_card_channel_title, View.VISIBLE);
                this.setText(R.id.tv_read_card_channel_title, card.getSubjectTag());
            } else {
                this.setVisibility(R.id.tv_read_card_channel_title, View.GONE);
            }
            // Tapping the title row reports the whole card through onCardClick.
            setOnClickListener(R.id.ll_read_card_title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCardClick(position, card);
                    }
                }
            });
        }

        private void bindMore(final int position,final SubjectItem item) {
            // The more view is hidden when its text is empty; when shown, a tap on it is reported
            // the same way as a header tap.
            if (TextUtils.isEmpty(item.getSubjectInfo().getMoreText())) {
                setVisibility(R.id.moreview_read, View.GONE);
            } else {
                setVisibility(R.id.moreview_read, View.VISIBLE);
                MoreItemView moreview = (MoreItemView) get(R.id.moreview_read);
                moreview.setMoreEntity(item.getSubjectInfo());
                moreview.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 触发当前的点击点击事件
                                if (mListener != null) {
                                    mListener.onCardClick(position, item);
                                }
                            }
                        }
                );
            }
        }

        @Override
        public int getContainerId() {
            return R.id.ll_read_card_container;
        }

        @LayoutRes
        private int layoutForType(int type) {
            if (type == ItemTypes.VIEW_TYPE_NORMAL_TXT) {
                return R.layout.adapter_read_list_no_pic;
            } else if (type == ItemTypes.VIEW_TYPE_NORMAL_1PICTURE) {
                return R.layout.adapter_read_list_one_pic;
            } else if (type == ItemTypes.VIEW_TYPE_NORMAL_2_3PICTURE) {
                return R.layout.adapter_read_list_more_pic;
            } else if (type == ItemTypes.VIEW_TYPE_NORMAL_BIG_PICTURE) {
                return R.layout.adapter_read_list_one_big_pic;
            } else if (type == ItemTypes.VIEW_TYPE_CARD) {
                return R.layout.adapter_read_list_card;
            }
            return R.layout.adapter_read_list_group;
        }
    }

    /**
     * Holder for a single article row; viewType is fixed at creation together with the layout
     * inflated for it.
     */
    public class NewsItemHolder extends BaseViewHolder {

        private int viewType;

        public NewsItemHolder(ViewGroup parent, int viewType, @LayoutRes int layout) {
            super(NewsAdapter.this.getContext(), parent, layout);
            this.viewType = viewType;
        }

        @Override
        public void onBindViewHolder(final int position) {
            // The item at this position must be a NewsEntity.
            final NewsEntity news = (NewsEntity) NewsAdapter.this.getItem(position);
            // Renders by the holder's stored type rather than re-reading the item, so the bind
            // path matches the inflated layout.
            NewsItemRenderer.bindByType(this, news, this.viewType, position, true);
            getConvertView().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 触发当前的点击点击事件
                            if (mListener != null) {
                                mListener.onArticleClick(position, news);
                            }
                        }
                    }
            );
        }
    }
}
