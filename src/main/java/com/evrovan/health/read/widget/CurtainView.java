package com.evrovan.health.read.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A panel that drops down from the top like a curtain and rolls back up. It starts collapsed
 * (invisible). Subclasses hear of each change through expandCondition and collapseCondition.
 * Only one panel is shown at a time, so whether it is down is kept for the whole app.
 */
public abstract class CurtainView extends FrameLayout {

    private static final long ANIMATION_DURATION_MS = 300;

    private static boolean sExpand;

    public CurtainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.INVISIBLE);
        sExpand = false;
    }

    public static boolean isExpand() {
        return sExpand;
    }

    /**
     * The toggle button: drops the panel when it is up, rolls it up when it is down.
     */
    public void onSwitchClick() {
        if (sExpand) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (sExpand) {
            return;
        }
        sExpand = true;
        setVisibility(View.VISIBLE);
        Animation down = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        down.setDuration(ANIMATION_DURATION_MS);
        startAnimation(down);
        expandCondition();
    }

    public void collapse() {
        if (!sExpand) {
            return;
        }
        sExpand = false;
        Animation up = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        up.setDuration(ANIMATION_DURATION_MS);
        startAnimation(up);
        setVisibility(View.INVISIBLE);
        collapseCondition();
    }

    /** Called each time the panel drops down. */
    protected abstract void expandCondition();

    /** Called each time the panel rolls up. */
    protected abstract void collapseCondition();
}
