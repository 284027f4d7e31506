/*
 * Draws a vertical index of # and A to Z and reports which letter the finger is over. The height
 * is split into equal rows, one per letter, and the touch y coordinate is mapped back to a row.
 * The listener and an optional text view are told only when the row changes, and both are reset
 * when the touch ends.
 */
package com.evrovan.health.read.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltevel.common.util.DensityUtils;

public class LetterSortView extends View {

    /**
     * 触摸事件
     */
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    /**
     * 索引字母
     */
    public static String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
            "Z"};

    /**
     * Index of the letter under the finger, or -1 when no touch is active.
     */
    private int choose = -1;// 选中
    private Paint paint = new Paint();

    /**
     * Optional view that shows the current letter while touching and is hidden on release.
     */
    private TextView mTextDialog;

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    public LetterSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LetterSortView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // Uses integer division: with height 540 and 27 letters each row is 20 px, and letter i
        // has its baseline at the row's bottom, so A sits at y 40.
        int singleHeight = height / letters.length;// 获取每一个字母的高度
        float density = DensityUtils.getDensity();
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.parseColor("#666666"));
            paint.setAntiAlias(true);
            // Text size in pixels is picked by screen density: 16 below 2, 34 above 2.5, and 22
            // otherwise.
            if (density < 2) {
                paint.setTextSize(16);
            } else if (density > 2.5) {
                paint.setTextSize(34);
            } else {
                paint.setTextSize(22);
            }
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Reset also clears the color and anti-aliasing, which is why both are set again at
            // the top of each pass.
            paint.reset();// 重置画笔
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // Row under the finger: with height 540 and y 95, 95 / 540 * 27 is 4.75, truncated to 4,
        // which is D. Touches above or below the view give an index outside the array and are
        // skipped.
        final int c = (int) (y / getHeight() * letters.length);// 点击y坐标所占总高度的比例*letters数组的长度就等于点击letters中的个数.

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    listener.onTouchUp();
                }
                break;

            default:
                // Moves within the same row fire nothing, so the listener is called once per
                // letter change.
                if (oldChoose != c) {
                    if (c >= 0 && c < letters.length) {
                        if (listener != null) {
                            listener.onLetterChanged(letters[c]);
                        }
                        if (mTextDialog != null) {
                            mTextDialog.setText(letters[c]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        choose = c;
                        invalidate();
                    }
                }

                break;
        }
        // Consumes every event, including cancel, which is handled like up.
        return true;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        public void onTouchUp();

        public void onLetterChanged(String s);
    }

}
