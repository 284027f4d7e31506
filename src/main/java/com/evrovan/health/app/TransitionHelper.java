/*
 * Overrides the pending transition with the activity_no_move enter animation and the
 * activity_out_to_right exit animation when the context is an Activity; any other context is
 * ignored.
 */
package com.evrovan.health.app;

import android.app.Activity;
import android.content.Context;

import com.evrovan.health.R;

public class TransitionHelper {
    public static void overrideOutToRight(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_right);
        }
    }

}
