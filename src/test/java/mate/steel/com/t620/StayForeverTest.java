/*
 * Checks that with the stay time at forever (stored as -1), a main screen opened by a USB start
 * neither finishes nor sends the user home. UsbActivity.launchMainScreen starts the screen through
 * the application, and the test builds it from the intent that was started. The main looper then
 * idles two minutes.
 */
package mate.steel.com.t620;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.TimeLevels;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StayForeverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void aUsbStartStaysForever() throws Exception {
        // Level 5 is the forever level, which reads back as -1 seconds.
        AppSettings.setShowTime(TimeLevels.LEVELS[5]);
        assertEquals(-1, AppSettings.getShowTimeSeconds());
        receiver = Screens.receiverWithTyres();
        UsbActivity.launchMainScreen(app);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        HostApplication.runUntil(1000, null);

        // Two minutes is well past the timed stay levels, such as the 30 s default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        HostApplication.runUntil(500, null);
        assertFalse(main.isFinishing());
        // Drains every started intent; none may target the home screen.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(intent.hasCategory(Intent.CATEGORY_HOME));
        }
    }
}
