/*
 * Receives share outcomes from a Platform: selection, cancel, completion with an optional result
 * map, an error code with a message, or a thrown exception.
 */
package com.evrovan.health.share.core;

import java.util.HashMap;

public interface PlatformActionListener {

    /**
     * Action code that the platforms pass with every share event.
     */
    public final static int ACTION_SHARE = 1;

    public void onSelected(Platform platform, int action);

    public void onCancel(Platform platform, int action);

    public void onComplete(Platform platform, int action, HashMap<String, Object> result);

    public void onError(Platform platform, int action, int errorCode, String errMsg);

    public void onException(Platform platform, int action, Throwable e);
}
