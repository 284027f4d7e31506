package com.evrovan.health.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.evrovan.widget.SEditText;

/**
 * 自定义editText，解决无法捕获返回键的问题
 */
public class CustomEditText extends SEditText {


    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OnBackKeyPressedListener mOnBackKeyPressedListener;

    public void setOnBackKeyPressedListener(OnBackKeyPressedListener onBackKeyPressedListener) {
        mOnBackKeyPressedListener = onBackKeyPressedListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Pre-IME dispatch sees Back before the input method uses it to hide itself. The listener
        // runs on the key release; returning true consumes it, otherwise normal handling proceeds.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnBackKeyPressedListener != null && mOnBackKeyPressedListener.onBackKeyPressed()) {
            return true;
        } else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    public interface OnBackKeyPressedListener {
        public boolean onBackKeyPressed();
    }
}
