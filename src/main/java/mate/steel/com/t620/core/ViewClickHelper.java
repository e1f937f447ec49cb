package mate.steel.com.t620.core;

import android.os.SystemClock;
import android.view.View;

/**
 * Counts quick taps on a view: the listener runs once the view is tapped the given number of
 * times, each tap within 500 ms of the one before. A slower tap starts counting again. One helper
 * keeps one count, so it serves one view at a time.
 */
public class ViewClickHelper {
    private static final long MAX_TAP_INTERVAL = 500;

    private int tapCount;
    private long lastTapTime;

    /**
     * Replaces the view's click listener. With resetAfterFire the count starts over after the
     * listener runs; without it every further quick tap runs the listener again.
     */
    public void setMultiClickListener(View view, final View.OnClickListener listener, final int clicks,
                                      final boolean resetAfterFire) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.uptimeMillis();
                if (now - lastTapTime > MAX_TAP_INTERVAL) {
                    tapCount = 0;
                }
                lastTapTime = now;
                tapCount++;
                if (tapCount >= clicks) {
                    if (resetAfterFire) {
                        tapCount = 0;
                    }
                    listener.onClick(v);
                }
            }
        });
    }
}
