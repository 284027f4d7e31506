/*
 * Shows an error image, message and refresh button from an inflated layout. Each of the four
 * set...Style methods swaps all three for one case and records the matching STYLE_ constant, which
 * getStyle returns to callers; the click listener set on the button stays in place across style
 * changes.
 */
package com.evrovan.health.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.evrovan.health.R;
import com.evrovan.widget.SButton;
import com.evrovan.widget.SImageView;
import com.evrovan.widget.SLinearLayout;
import com.evrovan.widget.STextView;

/**
 * 统一处理网络错误的视图
 *
 */
public class NetErrorView extends SLinearLayout {

    public static final int STYLE_NO_CHANNEL_DATA = 1;
    public static final int STYLE_NETWORK_ERROR = 2;
    public static final int STYLE_TRANSCODE_ERROR = 3;
    public static final int STYLE_NO_CITY_CHANNEL_DATA = 4;

    /**
     * Starts as STYLE_NO_CHANNEL_DATA although the views show the layout's own content until a
     * setter runs.
     */
    private int style = STYLE_NO_CHANNEL_DATA;
    private STextView mTvError;
    private SButton mBtnRefresh;
    private SImageView mIvError;

    public NetErrorView(Context context) {
        this(context, null);
    }

    public NetErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the inflated children searchable by the findViewById calls
        // below.
        LayoutInflater.from(context).inflate(R.layout.view_base_network_error, this,
                true);
        mTvError = (STextView) findViewById(R.id.tv_base_network_error);
        mBtnRefresh = (SButton) findViewById(R.id.btn_base_network_error);
        mIvError = (SImageView) findViewById(R.id.iv_base_network_error);
    }

    public void setNetErrorStyle() {
        style = STYLE_NETWORK_ERROR;
        mIvError.setImageResource(R.drawable.home_error_ic);
        mTvError.setText(getContext().getString(R.string.network_ui_retry));
        mBtnRefresh.setText(getContext().getString(R.string.refresh));
    }

    public void setNoChannelDataErrorStyle() {
        style = STYLE_NO_CHANNEL_DATA;
        mIvError.setImageResource(R.drawable.home_error_ic);
        mTvError.setText(getContext().getString(R.string.network_ui_retry_no_channel_data));
        mBtnRefresh.setText(getContext().getString(R.string.retry));
    }

    public void setNoCityChannelDataErrorStyle() {
        style = STYLE_NO_CITY_CHANNEL_DATA;
        // The no-city case is the only one using the empty image and a switch-city label instead
        // of refresh or retry.
        mIvError.setImageResource(R.drawable.empty_ic);
        mTvError.setText(getContext().getString(R.string.network_ui_retry_no_city_channel_data));
        mBtnRefresh.setText(getContext().getString(R.string.network_ui_switch_city));
    }

    public void setTranscodeErrorStyle() {
        style = STYLE_TRANSCODE_ERROR;
        mIvError.setImageResource(R.drawable.kongbaiye_xiaohai);
        mTvError.setText(getContext().getString(R.string.read_detail_transcode_error_tip));
        mBtnRefresh.setText(getContext().getString(R.string.retry));
    }

    public void setOnRefreshClickListener(View.OnClickListener onClickListener) {
        if (mBtnRefresh != null) {
            mBtnRefresh.setOnClickListener(onClickListener);
        }
    }

    public boolean performRefreshClick() {
        // View.performClick returns true only when a click listener is attached, so false means
        // none was set.
        return mBtnRefresh.performClick();
    }

    public int getStyle() {
        return style;
    }

}
