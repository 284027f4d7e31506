/*
 * Compound slider widget that inflates a layout holding a SeekBar and maps its position to one of
 * five font size levels, 1 to 5. When the user lifts a finger, the progress is snapped to a level,
 * the bar jumps to that level's fixed position and the listener gets the level. setDefaultFontSize
 * places the bar without notifying anyone. getCurrentFontSize returns the last level set either
 * way.
 */
package com.evrovan.health.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evrovan.health.R;
import com.evrovan.health.utils.SogouLog;

public class FontSizeSetView  extends LinearLayout{

    private Context mContext;
    private SeekBar mSeekBar = null;
    /**
     * The current level, 2 until set. setDefaultFontSize stores any int without range checking.
     */
    private int mCurFontSize = 2;
    
    private OnFontSizeChangeListener mOnFontSizeChangeListener = null;
    
    public interface OnFontSizeChangeListener {
        public void onFontSizeChanged(int fontSize);
    }
    
    /**
     * This is the only constructor, and it is the one that layout inflation calls with XML
     * attributes.
     */
    public FontSizeSetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        
        // Attaching the inflated layout to this view must happen before initView, or findViewById
        // there would not find the seekbar.
        View.inflate(mContext, R.layout.layout_font_size_set, this);
        
        initView();
    }
    
    private void initView() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release is acted on, because onProgressChanged is empty. The listener
                // therefore fires once per drag, even when the level does not change.
                int progress = seekBar.getProgress();
                SogouLog.debug("ChangeFontSize -> onStopTrackingTouch. progress : " + progress);
                
                handleProgressChange(progress);
                
                SogouLog.debug("ChangeFontSize -> onStopTrackingTouch. mCurFontSize : " + mCurFontSize);
                if (mOnFontSizeChangeListener != null) {
                    mOnFontSizeChangeListener.onFontSizeChanged(mCurFontSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }
        });
    }
    
    // Snaps the progress (0-100) to the nearest of five font size levels
    private void handleProgressChange(int progress) {
        // The cut points 12.5, 37.5, 62.5 and 87.5 lie halfway between the level positions 0, 25,
        // 50, 75 and 100. For example, progress 40 is at least 37.5 and below 62.5, so it becomes
        // level 3 and the bar snaps to 50.
        if (progress < 100/8.0) {
            mCurFontSize = 1;
        } else if (progress >= 100/8.0 && progress < 300/8.0) {
            mCurFontSize = 2;
        } else if (progress >= 300/8.0 && progress < 500/8.0) {
            mCurFontSize = 3;
        } else if (progress >= 500/8.0 && progress < 700/8.0) {
            mCurFontSize = 4;
        } else {
            mCurFontSize = 5;
        }
        
        // setProgress here re-enters onProgressChanged, which does nothing, so snapping cannot
        // loop.
        seekToPostion();
    }
    
    private void seekToPostion() {
        // A level outside 1 to 5 matches no case, so the bar is left where it was.
        switch (mCurFontSize) {
        case 1:
            mSeekBar.setProgress(0);
            break;
        case 2:
            mSeekBar.setProgress(25);
            break;
        case 3:
            mSeekBar.setProgress(50);
            break;
        case 4:
            mSeekBar.setProgress(75);
            break;
        case 5:
            mSeekBar.setProgress(100);
            break;
        }
    }
    
    public void setDefaultFontSize(int size) {
        mCurFontSize = size;
        seekToPostion();
    }
    
    public void setOnFontSizeChangeListener(final OnFontSizeChangeListener listener) {
        mOnFontSizeChangeListener = listener;
    }
    
    public int getCurrentFontSize() {
        return mCurFontSize;
    }
    
}
