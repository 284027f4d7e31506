package com.evrovan.health.base.widget.reveal;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Switches a subscribe button between its subscribed look (selected) and its unsubscribed look,
 * optionally fading the new look in.
 */
public class SubscribeButtonController {

    private static final long FADE_DURATION_MS = 300;

    private View mButton;

    public SubscribeButtonController(View button) {
        mButton = button;
    }

    public void showSubscribed(boolean anim) {
        show(true, anim);
    }

    public void showUnsubscribed(boolean anim) {
        show(false, anim);
    }

    private void show(boolean subscribed, boolean anim) {
        mButton.setSelected(subscribed);
        if (anim) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(FADE_DURATION_MS);
            mButton.startAnimation(fade);
        }
    }
}
