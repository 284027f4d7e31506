/*
 * Base class for a share target. share() either calls doShare directly or, when needPrepareShare
 * asks for it, runs doPrepareShareInBackground on LocalAsync and calls doShare from onCompleted.
 * An optional prepare listener is told when that step starts and ends. Settings are looked up in
 * ShareSDK by getName(), and platforms sort by their settings' sortId. Share outcomes reach a
 * single PlatformActionListener through the trigger methods, each of which does nothing when no
 * listener is set.
 */
package com.evrovan.health.share.core;

import android.app.Activity;
import android.content.Context;

import com.evrovan.health.app.BaseActivity;
import com.taltevel.common.async.LocalAsync;

import java.util.HashMap;

/**
 * 平台接口类，为各种平台分享作提供抽象
 *
 */
public abstract class Platform implements Comparable<Platform> {

    public interface OnPrepareCompletedListener {
        void onPrepareStart();
        void onPrepareCompleted(Throwable t);
    }

    private Context mContext;
    private PlatformActionListener mPlatformActionListener;

    public Platform(Context context) {
        mContext = context;
    }

    /**
     * On the prepare path the activity must be non-null, because onCompleted asks it whether it is
     * finishing or destroyed.
     */
    public final void share(final BaseActivity activity, final ShareParams shareParams, final OnPrepareCompletedListener onPrepareCompletedListener) {
        if (needPrepareShare(shareParams)) {
            if (onPrepareCompletedListener != null) {
                onPrepareCompletedListener.onPrepareStart();
            }
            LocalAsync.execute(new LocalAsync.VoidTask() {

                @Override
                public void onCompleted() {
                    // Exceptions thrown by the listener are caught and logged, so they cannot stop
                    // the share that follows.
                    try {
                        if (onPrepareCompletedListener != null) {
                            onPrepareCompletedListener.onPrepareCompleted(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When the activity went away during preparation, the share is skipped and
                    // this method sends no action callback.
                    if (!activity.isFinishOrDestroy()) {
                        doShare(activity, shareParams);
                    }
                }

                @Override
                public void doInBackground() {
                    doPrepareShareInBackground(shareParams);
                }

                @Override
                public void onException(Exception ex) {
                    try {
                        if (onPrepareCompletedListener != null) {
                            onPrepareCompletedListener.onPrepareCompleted(ex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without a preparation step the share runs synchronously on the caller's thread.
            doShare(activity, shareParams);
        }
    }

    public PlatformActionListener getPlatformActionListener() {
        return mPlatformActionListener;
    }

    protected abstract void doShare(Activity context, ShareParams params);

    /**
     * By default there is no background step; a subclass returns true to have
     * doPrepareShareInBackground run before doShare.
     */
    protected boolean needPrepareShare(ShareParams shareParams) {
        return false;
    }

    protected void doPrepareShareInBackground(ShareParams params) {
        // do nothing
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener platformActionListener) {
        this.mPlatformActionListener = platformActionListener;
    }

    /**
     * 获取当前平台的配置信息
     */
    public PlatformSettings getSettings() {
        // This returns null when ShareSDK has no settings under this name; compareTo and the
        // subclass constructors dereference the result without a check.
        return ShareSDK.sPlatformSettings.get(getName());
    }

    /**
     * 当前平台SDK是需要进行客户端校验
     */
    public boolean needCheckClientValid() {
        // The default is true; QZonePlatform overrides it to return false.
        return true;
    }

    /**
     * 判断当前的客户端是否有效
     */
    public abstract boolean isClientValid();

    @Override
    public int compareTo(Platform another) {
        // Orders platforms ascending by sortId, so sortId 1 comes before 3; ShareSDK uses this
        // order when it sorts its platforms.
        return Integer.valueOf(getSettings().getSortId()).compareTo(another.getSettings().getSortId());
    }

    public Context getContext() {
        return mContext;
    }

    public void triggerOnSelected(int action) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onSelected(this, action);
        }
    }

    public void triggerOnCancel(int action) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onCancel(this, action);
        }
    }

    public void triggerOnComplete(int action, HashMap<String, Object> result) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onComplete(this, action, result);
        }
    }

    public void triggerOnError(int action, int errorCode, String errorMsg) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onError(this, action, errorCode, errorMsg);
        }
    }

    public void triggerOnException(int action, Throwable e) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onException(this, action, e);
        }
    }
}
