/*
 * Creates the title bar's views in code and hands them to TitleBar through addLeft, addCenter and
 * addRight. The left and middle slots are read back with getViewLeft and getViewMiddle, so the
 * back button and the title view are each made only once. Every right-button call adds a new view.
 * Pixel sizes come from dp(), and colours from the shared text colour resource.
 */
package com.evrovan.health.base.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.health.R;
import com.evrovan.widget.SImageButton;
import com.evrovan.widget.STextView;

/**
 * Fills a TitleBar: a back button on the left, the title in the centre and a text or image
 * button on the right. Every call returns this, so the calls chain.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TitleBarBuilder {

    private Activity mActivity;
    private TitleBar mTitleBar;

    public TitleBarBuilder(Activity activity, TitleBar titleBar) {
        mActivity = activity;
        mTitleBar = titleBar;
    }

    /**
     * Adds the back arrow on the left, once.
     */
    public TitleBarBuilder showBackButton() {
        // A filled left slot, whatever view it holds, means no arrow is added.
        if (mTitleBar.getViewLeft() == null) {
            SImageButton back = new SImageButton(mActivity);
            back.setImageDrawable(createBackArrow());
            back.setBackgroundColor(Color.TRANSPARENT);
            back.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitleBar.addLeft(back);
        }
        return this;
    }

    /**
     * The back button is added first when it is not there yet.
     */
    public TitleBarBuilder setBackClickListener(View.OnClickListener listener) {
        showBackButton();
        // The listener goes onto the view in the left slot, even if something other than
        // showBackButton put it there.
        mTitleBar.getViewLeft().setOnClickListener(listener);
        return this;
    }

    /**
     * The first call adds the centred STextView; later calls change its text.
     */
    public TitleBarBuilder setTitle(String title) {
        // The middle slot must be empty or hold an STextView, because it is cast before the null
        // check.
        STextView titleView = (STextView) mTitleBar.getViewMiddle();
        if (titleView == null) {
            titleView = new STextView(mActivity);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTextColor(mActivity.getResources().getColor(R.color.text_333333));
            titleView.setSingleLine(true);
            // A single line with an end ellipsis cuts a long title short instead of wrapping it
            // onto more lines.
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitleBar.addCenter(titleView);
        }
        titleView.setText(title);
        return this;
    }

    public TitleBarBuilder setRightTextButton(String text, View.OnClickListener listener) {
        STextView button = new STextView(mActivity);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(mActivity.getResources().getColor(R.color.text_333333));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setOnClickListener(listener);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each call adds another view, so calling this twice puts two buttons on the right.
        mTitleBar.addRight(button);
        return this;
    }

    public TitleBarBuilder setRightImageButton(int drawableRes, View.OnClickListener listener) {
        SImageButton button = new SImageButton(mActivity);
        button.setImageResource(drawableRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitleBar.addRight(button);
        return this;
    }

    /**
     * A "<" chevron drawn in code, 24dp square.
     */
    private Drawable createBackArrow() {
        Path path = new Path();
        // The points are in a 24-by-24 box that PathShape scales to the drawable's bounds; the
        // three points make an open chevron pointing left.
        path.moveTo(15, 4);
        path.lineTo(7, 12);
        path.lineTo(15, 20);
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 24, 24));
        Paint paint = arrow.getPaint();
        paint.setColor(mActivity.getResources().getColor(R.color.text_333333));
        paint.setStyle(Paint.Style.STROKE);
        // PathShape scales the canvas before drawing, so this width is in the same 24-unit box and
        // grows with the drawable.
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        // The intrinsic size gives the button a 24dp measured size under WRAP_CONTENT.
        arrow.setIntrinsicWidth(dp(24));
        arrow.setIntrinsicHeight(dp(24));
        return arrow;
    }

    private int dp(int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 8dp at density 1.33 is 10.64,
        // plus 0.5 is 11.14, so 11px, where a plain cast would give 10.
        return (int) (value * mActivity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
