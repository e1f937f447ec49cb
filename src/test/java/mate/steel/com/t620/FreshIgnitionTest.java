/*
 * Checks that a start soon after boot clears the locations cached from the last drive. A row is
 * saved under one key and confirmed present. The clock is checked to be under two minutes since
 * boot, and the receiver is attached. The main screen is then launched from the intent
 * UsbActivity.launchMainScreen starts. Within 3 s the rows for that key must be gone.
 */
package mate.steel.com.t620;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.bean.LocationDataBean;
import mate.steel.com.t620.core.LocationDbManager;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreshIgnitionTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void aFreshIgnitionClearsTheCachedLocations() throws Exception {
        // a row left from the last drive
        LocationDataBean row = new LocationDataBean(null, "20230003", "{\"latitude\":22.5,\"longitude\":113.9}", "");
        // Precondition: the cached row must exist before the start, or the final check would pass
        // without anything being cleared.
        LocationDbManager.getInstance().saveLocation(row);
        assertEquals(1, LocationDbManager.getInstance().queryLocations("20230003").size());

        // the head unit starts and the receiver's attach opens the main screen, which goes to the background
        assertTrue(SystemClock.elapsedRealtime() < 2 * 60 * 1000);
        receiver = Screens.receiverWithTyres();
        Application app = RuntimeEnvironment.getApplication();
        UsbActivity.launchMainScreen(app);
        // The screen is built from the intent that was actually started, as the system would do
        // when the receiver is attached.
        Intent attached = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MainScreenActivity.class, attached).setup();
        // Polls until the query for the key returns no rows, and fails if that takes more than 3
        // s.
        assertTrue(HostApplication.runUntil(3000, () -> LocationDbManager.getInstance().queryLocations("20230003").isEmpty()));
    }
}
