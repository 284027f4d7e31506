/*
 * Drives a custom page-loading bar by changing a view's width with frame-stepped animators run
 * from a Handler. reportProgress filters raw progress. Reports below 40 start a long eased crawl
 * animation if none is running. The first report of 40 or more for a URL notifies the listener
 * and, about 50 ms later, triggers the finishing sweep. updateBar owns the shared animator state.
 * progressAnimator holds the slow crawl, and finishAnimator holds the 150 ms sweep to full width.
 * While the sweep runs, every update is ignored. Widths are measured lazily on the first update.
 */
package com.evrovan.health.base.widget.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.util.DensityUtils;

import java.util.LinkedList;

/**
 * 网页加载进度条的动画控制。
 */
public class ProgressBarController {

    private View progressView;
    private View container;
    private Activity activity;
    /**
     * URLs that reached 40 or more but have not yet reported 100.
     */
    private LinkedList<String> loadedUrls = new LinkedList<String>();
    private ProgressListener listener;

    /**
     * Set only once the container reports a positive width; until then every update re-measures,
     * falling back to the display width.
     */
    private boolean widthReady = false;

    private int containerWidth;
    private float targetWidth;
    private int paddingPx;

    // 动画加载持续时间
    private int duration = 30 * 1000;
    // 加速阀值为1秒处
    private float easeThreshold = 1000 / (float)duration;

    public ProgressBarController(Activity activity, View progressView, View container) {
        this.activity = activity;
        this.progressView = progressView;
        this.container = container;
    }

    /**
     * -1 means finish: it runs the final sweep only if a crawl is in progress.
     */
    public void reset() {
        updateBar(-1);
    }

    public void reportProgress(int newProgress, String url) {
        SogouLog.info("setProgress = " + newProgress + ", url = " + url);

        // Null and about:blank reports never move the bar.
        if (url == null || CustomWebView.isAboutBlank(url)) return;

        if (newProgress >= 40) {
            // A URL stays listed until a report of 100 arrives for it, which also finishes a
            // running bar; other repeated reports at 40 or more start nothing. A URL that never
            // reaches 100 stays listed.
            if(loadedUrls.contains(url)) {
                if(newProgress == 100) {
                    loadedUrls.remove(url);
                    updateBar(-1);
                }
            } else {
                loadedUrls.add(url);
                if(listener != null) {
                    listener.onUrlLoad(url);
                }
                // This 50 ms linear animation feeds 90..100 into updateBar. Any value other than
                // -1 only starts a crawl when none exists, so its real effect is the updateBar(-1)
                // in onEnd, which launches the finishing sweep.
                ProgressAnimator animator = new ProgressAnimator();
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(50);
                animator.setListener(new AnimationListener() {
                            @Override public void onStart() {

                            }
                            @Override public void onUpdate(float progress) {
                                updateBar((int) (90.0F + 10.0F * progress));
                            }
                            @Override public void onEnd() {
                                updateBar(-1);
                            }
                        });
                animator.start();
            }
        } else {
            // 尚未启动时开始进度动画
            updateBar(newProgress);
        }
    }

    /**
     * Only -1 versus any other value matters here: -1 finishes a running crawl, and any other
     * value starts a crawl if none exists. The number itself never sets the width.
     */
    private void updateBar(int progress) {
        if (!widthReady) {
            containerWidth = container.getWidth();
            if (containerWidth <= 0) {
                containerWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            } else {
                widthReady = true;
            }
            // Example: container 1080 px, 12 dp at density 3 = 36 px, so targetWidth = 1044 px.
            paddingPx = DensityUtils.dipToPx(12);
            targetWidth = containerWidth - paddingPx;
        }

        // 在执行动画过程中不应对progress作出调整
        if (finishAnimator != null) return;
        // With no crawl running, -1 does nothing, so the bar is never finished twice.
        if (progress == -1) {
            if(progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
                // The sweep uses the animator's default accelerate-decelerate curve. It grows from
                // the current width to the full container width: from 800 px to 1080 px, the delta
                // is 280, and halfway the width is 940 px.
                finishAnimator = new ProgressAnimator();
                finishAnimator.setDuration(150);
                final int startWidth = progressView.getWidth();
                final float widthDelta = containerWidth - startWidth;
                finishAnimator.setListener(new AnimationListener() {
                    @Override public void onStart() {

                    }
                    @Override public void onUpdate(float progress) {
                        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
                        lp.width = (int) (startWidth + widthDelta * progress);
                        progressView.setLayoutParams(lp);
                    }
                    @Override public void onEnd() {
                        // Clearing finishAnimator re-enables updateBar for the next page.
                        finishAnimator = null;
                        progressView.setVisibility(View.INVISIBLE);
                    }
                });
                finishAnimator.start();
            }
        } else {
            // 缓动函数
            if(progressAnimator == null) {
                // The crawl is created once; later non -1 updates leave it running.
                progressAnimator = new ProgressAnimator();
                progressAnimator.setDuration(duration);
                progressAnimator.setInterpolator(new Interpolator() {
                    @Override public float getInterpolation(float input) {
                        // Before the 1 s mark, the curve rises as a square root to 0.8; at a
                        // quarter of the threshold it gives 0.8 × 0.5 = 0.4.
                        if (input < easeThreshold) {
                            return (float) (0.8F * Math.sqrt(input / easeThreshold));
                        }
                        // After 1 s, the curve climbs linearly from 0.8 to about 0.96 at the end,
                        // so the bar never reaches full width on its own.
                        return (input - easeThreshold) / (1.0F - easeThreshold) * 0.15999997F + 0.8F;
                    }
                });
                progressAnimator.setListener(new AnimationListener() {
                    @Override public void onStart() {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    @Override public void onUpdate(float progress) {
                        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
                        // Example: padding 36 px, target 1044 px, progress 0.8 → 36 + 835 = 871
                        // px.
                        lp.width = (int) (paddingPx + targetWidth * progress);
                        progressView.setLayoutParams(lp);
                    }
                    // progressAnimator is not cleared here, so no new crawl starts until a -1
                    // update replaces it.
                    @Override public void onEnd() {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                });
                progressAnimator.start();
            }
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Recomputes the threshold so the curve's knee stays at 1 s: 10000 ms gives 0.1. This affects
     * only crawls created afterwards.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        easeThreshold = 1000.0F / duration;
    }

    /**
     * Called once per URL, on its first report of 40 or more.
     */
    public interface ProgressListener {
        void onUrlLoad(String url);
    }

    private interface AnimationListener {
        void onStart();
        void onUpdate(float progress);
        void onEnd();
    }

    /**
     * Non-null exactly while the finishing sweep runs; updateBar returns early while it is set.
     */
    private ProgressAnimator finishAnimator;

    /**
     * Non-null from the start of a crawl until a -1 update cancels it.
     */
    private ProgressAnimator progressAnimator;

    /**
     * Minimal tween. Each frame divides elapsed time by duration, maps the fraction through the
     * interpolator onto fromValue..toValue (0..1), and hands the value to the listener.
     */
    private class ProgressAnimator {

        private boolean running;
        private long startTime;
        private long frameDelay = 10;
        private long duration = 0;
        private float fromValue = 0;
        private float toValue = 1;
        private AnimationListener listener;
        private Interpolator interpolator;

        public Interpolator getInterpolator() {
            // Without an explicit interpolator, a fresh accelerate-decelerate one is returned on
            // every call.
            if (interpolator == null) {
                return new AccelerateDecelerateInterpolator();
            }
            return interpolator;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        public void setListener(AnimationListener listener) {
            this.listener = listener;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void start() {
            // The no-argument Handler binds to the calling thread's Looper, so start must run on a
            // thread that has one; the animation callbacks run there too.
            new AnimationHandler().sendEmptyMessage(0);
        }

        public void cancel() {
            // Only clears the flag: the next pending frame sees it and stops, and onEnd is not
            // called.
            running = false;
        }

        private void step(long time) {
            float runningTime = (float) (time - startTime);
            float f = runningTime / duration;
            float value = fromValue;
            // Past the end, the exact toValue is sent before onEnd: with a 150 ms duration and 160
            // ms elapsed, f ≈ 1.07 and the final value is 1.0.
            if (f > 1.0F) {
                running = false;
                dispatchValue(toValue);
                finish();
            } else {
                value = value + (toValue - fromValue) * getInterpolator().getInterpolation(f);
                dispatchValue(value);
            }
        }

        private void dispatchValue(float value) {
            if (listener != null) {
                listener.onUpdate(value);
            }
        }

        private void begin() {
            startTime = AnimationUtils.currentAnimationTimeMillis();
            if (listener != null) {
                listener.onStart();
            }
        }

        private void finish() {
            if (listener != null) {
                listener.onEnd();
            }
        }

        private class AnimationHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        begin();
                        running = true;
                        // 继续执行case 1，立即绘制第一帧
                    case 1:
                        if (running) {
                            long time = AnimationUtils.currentAnimationTimeMillis();
                            step(time);
                            // Aims for a 10 ms frame period: if a step took 4 ms, the next frame
                            // is posted after 6 ms; at 10 ms or more, it is posted immediately.
                            sendEmptyMessageDelayed(1, Math.max(0, frameDelay - (AnimationUtils.currentAnimationTimeMillis() - time)));
                        }
                        break;
                }
            }
        }

    }

}
