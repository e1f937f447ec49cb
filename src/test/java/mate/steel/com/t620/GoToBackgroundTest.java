/*
 * Checks that after the main screen is opened from a USB start and the settings screen is opened
 * on top of it, both screens close and the home screen is started once the configured stay time
 * has passed. The stay time is set first, then the receiver is plugged in, then the screens are
 * built in launch order.
 */
package mate.steel.com.t620;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.TimeLevels;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoToBackgroundTest {
    /**
     * The Robolectric application, whose shadow records each activity the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TpmsReceiver receiver;

    /**
     * Runs after the test so that the receiver plugged in by the test is unplugged again.
     */
    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void aUsbStartGoesHomeAfterTheStayTime() throws Exception {
        AppSettings.setShowTime(TimeLevels.LEVELS[0]); // 5 s
        receiver = Screens.receiverWithTyres();
        // Starts the main screen the way a USB start does; the started intent is taken from the
        // application's queue to build the activity.
        UsbActivity.launchMainScreen(app);
        ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        main.get().findViewById(R.id.btnSetting).performClick();
        // The main screen goes to the background, as it would under the settings screen.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();

        // The condition never holds, so the full 4.5 s pass: this is still short of the 5 s stay
        // time.
        HostApplication.runUntil(4500, () -> false);
        assertFalse(main.get().isFinishing());
        // The extra second brings the total to 5.5 s, past the stay time.
        HostApplication.runUntil(1000, () -> main.get().isFinishing());
        assertTrue(main.get().isFinishing());
        assertTrue(settings.isFinishing());
        boolean home = false;
        // Drains every intent still queued on the application, so the home intent is found
        // wherever it sits.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            home |= intent.hasCategory(Intent.CATEGORY_HOME);
        }
        assertTrue(home);
    }
}
