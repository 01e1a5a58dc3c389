/*
 * Handler-driven repeating timer with the same start, pause and resume scheme as CountdownTimer,
 * but it ticks on every message while time remains, even when less than one interval is left. With
 * 180000 ms and a 60000 ms interval, ticks come at about 0, 60 and 120 s, and onFinish runs on the
 * first message at or after 180 s.
 */
package com.soltatec.boxintervals;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class IntervalTimer {

	private long millisInFuture;
	private long finishTime;

	private long pausedRemaining;
	private boolean finished = true;
	private long countDownInterval;

	public IntervalTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}


	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public final synchronized void pause() {
		if (handler.hasMessages(MSG)) {
			// The remaining time is stored so resume can move the end forward.
			pausedRemaining = finishTime - SystemClock.elapsedRealtime();
			handler.removeMessages(MSG);
		}
	}

	public final synchronized void resume() {
		if (!handler.hasMessages(MSG)) {
			if (!finished) {
				finishTime = SystemClock.elapsedRealtime() + pausedRemaining;
				handler.sendMessage(handler.obtainMessage(MSG));
			}
		}
	}

	/**
	 * Drops the queued message without marking the timer finished.
	 */
	public final void cancelPending() {
		handler.removeMessages(MSG);
	}

	public final synchronized IntervalTimer start() {

		if (millisInFuture <= 0) {
			onFinish();
			finished = true;
		} else {

			finishTime = SystemClock.elapsedRealtime() + millisInFuture;
			handler.sendMessage(handler.obtainMessage(MSG));
			finished = false;
		}
		return this;
	}

	private static final int MSG = 1;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (IntervalTimer.this) {

				final long millisLeft = finishTime
						- SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					finished = true;
					onFinish();
				} else {

					// There is no short-remainder branch here, so the last delay can run past the
					// deadline and the timer then finishes on that next message.
					long lastTickStart = SystemClock.elapsedRealtime();

					onTick(millisLeft);

					long delay;
					delay = lastTickStart + countDownInterval
							- SystemClock.elapsedRealtime();

					// take into account user's onTick taking time to
					// execute
					while (delay < 0)
						delay += countDownInterval;
					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
}
