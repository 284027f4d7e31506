package com.evrovan.health.base.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose page-selected callback also says whether the user's drag caused the change
 * (true) or setCurrentItem did (false).
 */
public class CustomViewPager extends ViewPager {

    public interface OnCustomPageChangeListener {
        void onPageSelected2(int position, boolean isSliding);
    }

    private OnCustomPageChangeListener mListener;
    private boolean mDragging;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    mListener.onPageSelected2(position, mDragging);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag is followed by settling, during which onPageSelected comes; only idle
                // ends it.
                if (state == SCROLL_STATE_DRAGGING) {
                    mDragging = true;
                } else if (state == SCROLL_STATE_IDLE) {
                    mDragging = false;
                }
            }
        });
    }

    public void setOnCustomPageChangeListener(OnCustomPageChangeListener listener) {
        mListener = listener;
    }
}
