/*
 * Counts attempts and calls the listener with null once maxAttempts is reached, then starts
 * counting again. When enabled, the count also restarts after 1.5 seconds without an attempt.
 */
package mate.steel.com.t620.core;

import android.os.Handler;
import android.os.Looper;

import mate.steel.com.t620.usb.ResultCallback;

public class RetryLimiter {
    private int attempts = 1;
    private int maxAttempts = Integer.MAX_VALUE;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ResultCallback listener;
    private boolean resetEnabled = true;
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            attempts = 1;
        }
    };

    public final void configure(ResultCallback listener, int maxAttempts, boolean resetEnabled) {
        this.maxAttempts = maxAttempts;
        this.listener = listener;
        this.resetEnabled = resetEnabled;
    }

    /**
     * With maxAttempts 3, calls one and two raise the count to 2 and 3. Call three fires
     * onResult(null) and resets the count to 1. The delayed reset runs on the main looper.
     */
    public final void onAttempt() {
        if (attempts >= maxAttempts) {
            attempts = 1;
            if (listener != null) listener.onResult(null);
        } else {
            if (resetEnabled) {
                handler.removeCallbacks(resetTask);
                handler.postDelayed(resetTask, 1500);
            }
            attempts++;
        }
    }
}
