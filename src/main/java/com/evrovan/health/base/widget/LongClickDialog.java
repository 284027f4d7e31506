/*
 * Builds a vertical column of TextView rows in code, one per LongClickItem and in the list's
 * order. The click on each row goes to the single listener held by the dialog.
 */
package com.evrovan.health.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The menu a list row's long press opens: one text row per item. A tap reports the item's id and
 * the item itself; the dialog stays open until the listener dismisses it.
 */
public class LongClickDialog extends Dialog {

    public interface OnLongClickItemListener {
        void onLongClickItem(int id, Object tag);
    }

    /**
     * Rows read this field at click time, so a listener set after construction still takes effect;
     * while it is null, taps do nothing.
     */
    private OnLongClickItemListener mListener;

    public LongClickDialog(Context context, ArrayList<LongClickItem> items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        // Each row's click listener keeps its own final item; an empty list gives a dialog with no
        // rows.
        for (final LongClickItem item : items) {
            TextView row = new TextView(context);
            row.setText(item.getText());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The item is passed as the tag, so the listener can cast it back to
                        // LongClickItem.
                        mListener.onLongClickItem(item.getId(), item);
                    }
                }
            });
            content.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
    }

    public void setLongClickItemListener(OnLongClickItemListener listener) {
        mListener = listener;
    }
}
