package com.evrovan.health.base.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Added to an EditText, keeps its text at most maxLength long: whatever an edit inserts past the
 * limit is cut off again and the callback is told.
 */
public class LengthLimitWatcher implements TextWatcher {

    public interface LengthLimitCallback {
        void onLimitExceeded();
    }

    private int mMaxLength;
    private LengthLimitCallback mCallback;
    private int mInsertEnd;

    public LengthLimitWatcher(EditText editText, int maxLength, LengthLimitCallback callback) {
        mMaxLength = maxLength;
        mCallback = callback;
    }

    public static int getTextLength(CharSequence text) {
        return text == null ? 0 : text.length();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mInsertEnd = start + count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        int excess = getTextLength(s) - mMaxLength;
        if (excess > 0) {
            // The cut comes from the end of what was just inserted; it re-enters this watcher
            // once, with the text back at the limit.
            int end = Math.min(mInsertEnd, s.length());
            int start = Math.max(end - excess, 0);
            if (start < end) {
                s.delete(start, end);
            }
            if (mCallback != null) {
                mCallback.onLimitExceeded();
            }
        }
    }
}
