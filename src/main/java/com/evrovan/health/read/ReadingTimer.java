/*
 * The timer is already running when startNew returns. resumedAt holds -1 while it is paused, which
 * makes repeated pause calls harmless. stop can be called only once. Calling resume while the
 * timer is running restarts the current span, so the time since the previous resume is not
 * counted.
 */
package com.evrovan.health.read;

import com.evrovan.health.utils.SogouLog;

// 阅读计时器：累计每次 resume 到 pause 之间的时长，stop 时返回总时长。
public class ReadingTimer {
	/**
	 * Start of the running span, or -1 while paused.
	 */
	private long resumedAt;
	private long elapsedMillis;
	private boolean stopped = false;

	private ReadingTimer() {
	}

	public static ReadingTimer startNew() {
		ReadingTimer timer = new ReadingTimer();
		timer.resumedAt = System.currentTimeMillis();

		SogouLog.debugWithTag("zhuys", "readtimer, startNewTimer");
		return timer;
	}

	public void pause() {
		// The -1 check keeps a second pause from adding time twice.
		if (resumedAt != -1) {
			elapsedMillis += System.currentTimeMillis() - resumedAt;
			resumedAt = -1;
			SogouLog.debugWithTag("zhuys", "readtimer, pause");
		}
	}

	public void resume() {
		// This overwrites any running span without adding it to elapsedMillis.
		this.resumedAt = System.currentTimeMillis();
		SogouLog.debugWithTag("zhuys", "readtimer, resume");
	}

	/**
	 * Pauses first so the running span is counted. For example, start at 0, pause at 3000, resume
	 * at 5000 and stop at 6000 returns 4000 ms. A second call throws.
	 */
	public long stop() {
		if (stopped) {
			throw new IllegalStateException("ReadingTimer allready stop!");
		} else {
			stopped = true;
			pause();
			SogouLog.debugWithTag("zhuys", "readtimer, stop");
			return elapsedMillis;
		}
	}
}
