/*
 * Finishes idle screens. Each touch restarts a three-minute timer on this activity's Handler. When
 * the timer fires, an AutoFinishEvent is posted on the EventBus, so every registered instance
 * finishes, not just the idle one. The timer starts in onResume and is cancelled in onStop.
 * Registration happens in onCreate and is undone in onDestroy. Subclasses turn the behaviour off
 * by overriding isAutoFinishEnabled.
 */
package mate.steel.com.t620.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import mate.steel.com.t620.event.AutoFinishEvent;

public class AutoFinishActity extends AppCompatActivity {
    private Handler handler = new Handler();

    // Posted after three minutes without touch input; every registered screen then finishes itself.
    private Runnable idleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isAutoFinishEnabled()) {
                EventBus.getDefault().post(new AutoFinishEvent());
            }
        }
    };

    /**
     * Checked at registration, timer restart, timeout firing and event handling; returning false
     * disables all four.
     */
    protected boolean isAutoFinishEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered check avoids the exception EventBus throws when the same subscriber
        // registers twice.
        if (isAutoFinishEnabled() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartIdleTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelIdleTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    protected void restartIdleTimer() {
        if (isAutoFinishEnabled()) {
            // Removing first keeps at most one pending timeout, so repeated touches push the
            // deadline out instead of stacking callbacks.
            cancelIdleTimer();
            // 3 * 60 * 1000 = 180000 ms.
            handler.postDelayed(idleTimeoutTask, 3 * 60 * 1000);
        }
    }

    protected void cancelIdleTimer() {
        handler.removeCallbacks(idleTimeoutTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch event before normal dispatch, moves included, so any interaction
        // counts as activity.
        restartIdleTimer();
        return super.dispatchTouchEvent(ev);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterAutoFinishEnevt(AutoFinishEvent event) {
        if (event != null) {
            if (isAutoFinishEnabled()) {
                // Cancelling before finish keeps a still-pending timeout from posting another
                // event after this screen is gone.
                cancelIdleTimer();
                finish();
            }
        }
    }
}
