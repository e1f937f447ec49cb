/*
 * Checks that a screen left untouched closes itself after three minutes, and that a touch restarts
 * that count. The looper clock is moved forward with idle, and a touch is sent in between, so the
 * timing can be traced in seconds.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import mate.steel.com.t620.activity.MainScreenActivity;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdleCloseTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void settingsLeftThreeMinutesCloseThemselves() throws Exception {
        // The receiver is plugged in before the main screen starts.
        receiver = Screens.receiverWithTyres();
        MainScreenActivity main = Screens.startMain();
        main.findViewById(R.id.btnSetting).performClick();
        Activity settings = Screens.next(main).get();

        // a touch after two minutes starts the three minutes again
        idle(120);
        // The down and up events share one time and point, so together they form a single tap.
        long now = SystemClock.uptimeMillis();
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300, 0));
        // 120 s after the touch is less than 180 s, so the screen must still be open.
        idle(120);
        assertFalse(settings.isFinishing());
        // 61 s more makes 181 s since the touch, just past the three minutes.
        idle(61);
        assertTrue(settings.isFinishing());
        // Only the idle screen closes; the main screen underneath stays.
        assertFalse(main.isFinishing());
    }

    /**
     * Moves the main looper's clock forward, so delayed work that falls due in that time runs.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
