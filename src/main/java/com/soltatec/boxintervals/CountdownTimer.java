/*
 * Handler-driven countdown that calls onTick about once per interval and onFinish once the
 * deadline has passed, with pause and resume. A pending message on its Handler is what running
 * means: start posts one, each handled message posts the next, and pause, cancel and the finishing
 * message leave none queued. The deadline is kept as an elapsedRealtime instant, so a late message
 * shortens the next delay rather than stretching the total.
 */
package com.soltatec.boxintervals;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountdownTimer {

	private long millisInFuture;
	private long finishTime;

	private long pausedRemaining;
	private boolean finished = true;
	private long countDownInterval;

	public CountdownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}


	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public final synchronized void pause() {
		if (handler.hasMessages(MSG)) {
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

	public final synchronized boolean isRunning() {
			return handler.hasMessages(MSG);
	}

	public final void cancel() {
		handler.removeMessages(MSG);
	}

	public final synchronized CountdownTimer start() {

		// A zero or negative length finishes at once, calling onFinish synchronously on the
		// caller's thread.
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

	/**
	 * Created without a Looper, so it binds to the thread that constructs the timer, and every
	 * callback runs on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (CountdownTimer.this) {

				final long millisLeft = finishTime
						- SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					finished = true;
					onFinish();
				} else if (millisLeft < countDownInterval) {
					// no tick, just delay until done
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {

					long lastTickStart = SystemClock.elapsedRealtime();

					onTick(millisLeft);

					long delay;
					// Example with a 200 ms interval: if onTick takes 250 ms, delay starts at -50
					// and becomes 150, so the next tick lands on the following 200 ms step instead
					// of firing at once.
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
