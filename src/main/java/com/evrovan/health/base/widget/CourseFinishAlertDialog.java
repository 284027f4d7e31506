/*
 * Builds a title-less dialog in code: a centred message above a row of two equal-width buttons.
 * Each button comes from createButton with its own click code, and a tap hands that code to
 * whoever listens on the EventBus.
 */
package com.evrovan.health.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.health.R;
import com.evrovan.health.app.CourseReadDetailActivity;

import de.greenrobot.event.EventBus;

/**
 * Shown when the last chapter of a course is learned. Share and Finish close the dialog and post
 * a sticky CourseReadDetailActivity.ClickEvent carrying SHARE_CLICK or FINISH_CLICK; the
 * activity removes it once handled.
 */
public class CourseFinishAlertDialog extends Dialog {

    /**
     * These are the codes a ClickEvent carries; the two values must stay distinct so the receiver
     * can tell the buttons apart.
     */
    public static final int SHARE_CLICK = 1;
    public static final int FINISH_CLICK = 2;

    public CourseFinishAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(R.string.complete_learn);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setGravity(Gravity.CENTER);
        // 24dp is turned into pixels by the screen density; at density 2.0 that is 48px, and the
        // cast drops any fraction.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        content.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        // Width 0 with weight 1 on both buttons splits the row's width equally between them.
        buttons.addView(createButton(context, R.string.share, SHARE_CLICK),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(createButton(context, R.string.complete, FINISH_CLICK),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons);
        setContentView(content);
    }

    private Button createButton(Context context, int textRes, final int clickType) {
        Button button = new Button(context);
        button.setText(textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when a subscriber reacts to
                // the event.
                dismiss();
                // A sticky post is kept by EventBus, so it also reaches a subscriber that
                // registers later, until it is removed.
                EventBus.getDefault().postSticky(new CourseReadDetailActivity.ClickEvent(clickType));
            }
        });
        return button;
    }
}
