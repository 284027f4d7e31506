/*
 * Fills the views of a news row held by a BaseViewHolder from a NewsEntity, with one bind method
 * per layout. bindByType picks the method from the type code. Each method sets title, time, read
 * count, title color, source and tag through shared helpers. Image views are first reset to a
 * default drawable and then handed to ImageLoader, so a recycled row does not keep the previous
 * article's picture while the new one loads. The same entry point serves plain list rows and the
 * article rows inside cards.
 */
package com.evrovan.health.read.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.HealthApplication;
import com.evrovan.health.base.adapter.BaseViewHolder;
import com.evrovan.health.base.widget.MutilLineTextView;
import com.evrovan.health.base.widget.RoundRectDrawables;
import com.evrovan.health.read.entity.NewsEntity;
import com.evrovan.health.read.entity.TagEntity;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.imagecache.ImageCacheManager;
import com.taltevel.common.imagecache.ImageLoader;

// 辅助Adapter 列表的渲染
public class NewsItemRenderer {

    /**
     * The card type has no case here; like any unknown code it only logs a warning and leaves the
     * views untouched.
     */
    public static void bindByType(BaseViewHolder holder, NewsEntity news, int viewType, int position, boolean showSource) {
        switch (viewType) {
            case ItemTypes.VIEW_TYPE_NORMAL_1PICTURE: {
                bindOnePic(holder, news, showSource);
                break;
            }
            case ItemTypes.VIEW_TYPE_NORMAL_2_3PICTURE: {
                bindMorePic(holder, news, showSource);
                break;
            }
            case ItemTypes.VIEW_TYPE_NORMAL_TXT: {
                bindNoPic(holder, news, showSource);
                break;
            }
            case ItemTypes.VIEW_TYPE_NORMAL_BIG_PICTURE: {
                bindBigPic(holder, news, showSource);
                break;
            }
            case ItemTypes.VIEW_TYPE_GROUP: {
                // Group rows set only the title text and record their position.
                bindGroup(holder, news, position,showSource);
                break;
            }
            default: {
                SogouLog.warn("render not support type = " + viewType);
            }
        }
    }

    public static void bindNoPic(BaseViewHolder holder, NewsEntity news, boolean showSource) {
        holder.setMultiLineText(R.id.tv_read_list_item_title, news.getTitle());
        holder.setText(R.id.tv_read_list_item_time, news.getFormattedTime2());
        holder.setText(R.id.tv_read_list_item_readnum, news.getShowReadNum());
        // A read state of 1 greys the title; any other value uses the dark color.
        holder.setMultiLineTextColor(R.id.tv_read_list_item_title, holder.getResources().getColor(news.getReadState() == 1 ? R.color.text_b0b0b0 : R.color.text_4c4c4c));
        bindTag((TextView) holder.get(R.id.tv_read_list_item_tag), (ImageView) holder.get(R.id.iv_read_list_item_tag), news);
        bindSource((TextView) holder.get(R.id.tv_read_list_item_source),news,showSource);
    }

    /**
     * The one-picture layout sets no time field; it fills the title, read count, source, tag, TV
     * badge and thumbnail.
     */
    public static void bindOnePic(BaseViewHolder holder, NewsEntity news, boolean showSource) {
        holder.setMultiLineText(R.id.tv_read_list_item_title, news.getTitle());
        holder.setText(R.id.tv_read_list_item_readnum, news.getShowReadNum());
        bindSource((TextView) holder.get(R.id.tv_read_list_item_source),news,showSource);
        tintTitle((MutilLineTextView) holder.get(R.id.tv_read_list_item_title), news);
        bindTag((TextView) holder.get(R.id.tv_read_list_item_tag), (ImageView) holder.get(R.id.iv_read_list_item_tag), news);
        // The TV badge is set on every bind, so a recycled row loses a stale badge.
        holder.setVisibility(R.id.iv_read_list_item_tv, news.isTv() ? View.VISIBLE : View.GONE);
        // The placeholder is set before loading, so the default picture shows until the image
        // arrives and stays when there is no image.
        holder.setImageResource(R.id.iv_read_list_item_thumble, R.drawable.home_default_pic_6_02);
        // Only the first image is used in this layout.
        if (news.getImageList() != null && news.getImageList().size() >= 1) {
            ImageLoader.load(news.getImageList().get(0)).placeholder(R.drawable.home_default_pic_6_02).into((ImageView) holder.get(R.id.iv_read_list_item_thumble));
        }
    }

    public static void bindMorePic(BaseViewHolder holder, NewsEntity news, boolean showSource) {
        holder.setMultiLineText(R.id.tv_read_list_item_title, news.getTitle());
        holder.setText(R.id.tv_read_list_item_time, news.getFormattedTime2());
        holder.setText(R.id.tv_read_list_item_readnum, news.getShowReadNum());
        holder.setMultiLineTextColor(R.id.tv_read_list_item_title, holder.getResources().getColor(news.getReadState() == 1 ? R.color.text_b0b0b0 : R.color.text_4c4c4c));
        bindSource((TextView) holder.get(R.id.tv_read_list_item_source),news,showSource);
        bindTag((TextView) holder.get(R.id.tv_read_list_item_tag), (ImageView) holder.get(R.id.iv_read_list_item_tag), news);
        int picSize = news.getImageList().size();
        // All three slots are reset, then up to three images are loaded in order: with two images
        // the third slot keeps the placeholder, and images past the third are ignored.
        holder.setImageResource(R.id.iv_read_list_item_1, R.drawable.home_default_pic_6_01);
        holder.setImageResource(R.id.iv_read_list_item_2, R.drawable.home_default_pic_6_01);
        holder.setImageResource(R.id.iv_read_list_item_3, R.drawable.home_default_pic_6_01);
        if (picSize > 0) {
            ImageLoader.load(news.getImageList().get(0)).placeholder(R.drawable.home_default_pic_6_01).into((ImageView) holder.get(R.id.iv_read_list_item_1));
        }
        if (picSize > 1) {
            ImageLoader.load(news.getImageList().get(1)).placeholder(R.drawable.home_default_pic_6_01).into((ImageView) holder.get(R.id.iv_read_list_item_2));
        }
        if (picSize > 2) {
            ImageLoader.load(news.getImageList().get(2)).placeholder(R.drawable.home_default_pic_6_01).into((ImageView) holder.get(R.id.iv_read_list_item_3));

        }

    }

    public static void bindBigPic(BaseViewHolder holder, NewsEntity news, boolean showSource) {
        MutilLineTextView title = (MutilLineTextView) holder.get(R.id.tv_read_list_item_title);
        if (title != null && news != null) {
            // The title is trimmed here, unlike in the other layouts.
            title.setText(news.getTitle().trim());
        }
        holder.setText(R.id.tv_read_list_item_time, news.getFormattedTime2());
        bindSource((TextView) holder.get(R.id.tv_read_list_item_source),news,showSource);
        holder.setText(R.id.tv_read_list_item_readnum, news.getShowReadNum());
        tintTitle((MutilLineTextView) holder.get(R.id.tv_read_list_item_title), news);
        bindTag((TextView) holder.get(R.id.tv_read_list_item_tag), (ImageView) holder.get(R.id.iv_read_list_item_tag), news);
        holder.setMultiLineTextColor(R.id.tv_read_list_item_title, holder.getResources().getColor(news.getReadState() == 1 ? R.color.text_b0b0b0 : R.color.text_4c4c4c));
        holder.setVisibility(R.id.iv_read_list_item_tv, news.isTv() ? View.VISIBLE : View.GONE);
        holder.setImageResource(R.id.iv_read_list_item_thumble, R.drawable.home_default_pic_6_03);
        if (news.getImageList() != null && news.getImageList().size() >= 1) {
            ImageLoader.load(news.getImageList().get(0)).placeholder(R.drawable.home_default_pic_6_03).into((ImageView) holder.get(R.id.iv_read_list_item_thumble));
        }
        // The summary and its divider are shown or hidden together; either view may be absent from
        // the layout, so nulls are skipped.
        MutilLineTextView summary = (MutilLineTextView) holder.get(R.id.tv_read_list_item_summay);
        View divider = holder.get(R.id.tv_read_list_item_big_pic_divider);
        if (summary != null) {
            if (news != null && !TextUtils.isEmpty(news.getSummary())) {
                summary.setVisibility(View.VISIBLE);
                summary.setText(news.getSummary());
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                summary.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }
    }

    public static void bindGroup(BaseViewHolder holder, NewsEntity news, int position, boolean showSource) {
        holder.setText(R.id.tv_read_list_item_group_title, news.getTitle());
        // The row's position is stored as a string tag on the title view.
        holder.setTag(R.id.tv_read_list_item_group_title, "" + position);
    }

    /**
     * An image tag wins over a text tag: a non-empty image URL plus an image view shows only the
     * image. Otherwise a text tag needs both text and color. Both views are hidden when the entity
     * has no tag.
     */
    private static void bindTag(TextView tvTag, ImageView ivTag, NewsEntity news) {
        if (news != null && news.getTag() != null) {
            TagEntity tag = news.getTag();
            String url = tag.getImgUrl();
            if (ivTag != null && !TextUtils.isEmpty(url)) {
                tvTag.setBackgroundResource(R.drawable.home_locate_ic);
                ImageCacheManager.getInstance().load(url, ivTag); // 直接加载
                ivTag.setVisibility(View.VISIBLE);
                if (tvTag != null) {
                    tvTag.setVisibility(View.GONE);
                }
            } else {
                if (tvTag != null) {
                    if (!TextUtils.isEmpty(tag.getText()) && !TextUtils.isEmpty(tag.getColor())) {
                        tvTag.setVisibility(View.VISIBLE);
                        tvTag.setText(tag.getText());
                        try {
                            // The color is stored without '#', e.g. "ff6600" becomes "#ff6600".
                            // parseColor throws on a malformed value, and the catch hides the tag
                            // instead of failing the bind.
                            tvTag.setBackgroundDrawable(RoundRectDrawables.getInstance().createDrawable(Color.parseColor("#" + tag.getColor())));
                        } catch (Exception e) {
                            tvTag.setVisibility(View.GONE);
                        }
                    } else {
                        tvTag.setVisibility(View.GONE);
                    }
                }
                if (ivTag != null) {
                    ivTag.setVisibility(View.GONE);
                }
            }
        } else {
            if (tvTag != null) {
                tvTag.setVisibility(View.GONE);
            }
            if (ivTag != null) {
                ivTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same read-state color rule as in the bind methods, using the application's resources.
     */
    private static void tintTitle(MutilLineTextView title, NewsEntity news) {
        if (news.getReadState() == 1) {
            title.setTextColor(HealthApplication.getInstance().getResources().getColor(R.color.text_b0b0b0));
        } else {
            title.setTextColor(HealthApplication.getInstance().getResources().getColor(R.color.text_4c4c4c));
        }
    }

    private static void bindSource(TextView tv,NewsEntity news,boolean showSource){
        // With showSource off the text is cleared rather than hidden, so a recycled row loses its
        // old source.
        if (showSource) {
            // A null or empty source falls back to the unknown string resource.
            String source = !TextUtils.isEmpty(news.getPubSource()) ? news.getPubSource() : HealthApplication.getInstance().getString(R.string.unknown);
            tv.setText(source);
        }else{
            tv.setText("");
        }
    }
}
