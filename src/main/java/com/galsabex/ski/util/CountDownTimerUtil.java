package com.galsabex.ski.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 倒计时, like android.os.CountDownTimer (ticks on the main thread every interval, onFinish at
 * the end), but cancel() called inside onTick stops every later tick and onFinish for good.
 */
public abstract class CountDownTimerUtil {
	private static final int MSG = 1;

	private final long millisInFuture;
	private final long countdownInterval;
	private long stopTimeInFuture;
	private boolean cancelled = false;

	public CountDownTimerUtil(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countdownInterval = countDownInterval;
	}

	public synchronized final void cancel() {
		cancelled = true;
		handler.removeMessages(MSG);
	}

	public synchronized final CountDownTimerUtil start() {
		cancelled = false;
		if (millisInFuture <= 0) {
			onFinish();
			return this;
		}
		stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
		handler.removeMessages(MSG);
		handler.sendMessage(handler.obtainMessage(MSG));
		return this;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (CountDownTimerUtil.this) {
				if (cancelled) {
					return;
				}
				long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
				if (millisLeft <= 0) {
					onFinish();
					return;
				}
				long lastTickStart = SystemClock.elapsedRealtime();
				onTick(millisLeft);
				// 在 onTick 里取消了: no further message, so neither a tick nor onFinish follows.
				if (cancelled) {
					return;
				}
				long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
				long delay;
				if (millisLeft < countdownInterval) {
					// 最后一段: wait until the end, then finish.
					delay = millisLeft - lastTickDuration;
					if (delay < 0) {
						delay = 0;
					}
				} else {
					delay = countdownInterval - lastTickDuration;
					// onTick took longer than the interval: skip to the next interval.
					while (delay < 0) {
						delay += countdownInterval;
					}
				}
				sendMessageDelayed(obtainMessage(MSG), delay);
			}
		}
	};
}
