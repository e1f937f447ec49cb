/*
 * Checks that GPS fixes are reported to the tracking gateway under the plugged-in receiver's
 * serial, after a login with that serial. The shared helpers are also used by LocationCacheTest.
 * startReporting plugs in a receiver and grants permissions to the main screen. drive feeds a
 * fresh fix every half second while it waits on a condition. received looks for a latitude in the
 * gateway's stored units.
 */
package mate.steel.com.t620;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import mate.steel.com.t620.activity.MainScreenActivity;
import stubs.HostApplication;
import stubs.TpmsReceiver;
import stubs.TrackingGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {
    /** the seconds of every fix the GPS gave */
    static final Set<Long> fixSeconds = ConcurrentHashMap.newKeySet();
    private TrackingGateway gateway;
    private TpmsReceiver receiver;

    @After
    public void tearDown() throws Exception {
        receiver.detach();
        gateway.stop();
    }

    /** The receiver with this SN plugged in, the main screen up and every permission it asks for granted. */
    static TpmsReceiver startReporting(String sn) throws Exception {
        TpmsReceiver receiver = Screens.receiverWithTyres();
        // The serial is what the login and each location report carry.
        receiver.setDeviceInfo(sn, "1.02", "1.03", "20231105");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The permissions are granted on the application shadow first, so later checks of them
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        MainScreenActivity main = Screens.startMain();
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Hands the screen a granted answer for all five permissions under request code 531.
        main.onRequestPermissionsResult(531, permissions, granted);
        return receiver;
    }

    /** Runs the head unit for up to 20 s with the GPS giving this fix, fresh each half second, until the condition holds. */
    static boolean drive(final double latitude, final double longitude, final Callable<Boolean> until) throws Exception {
        // A one-element array, so the lambda can update the time of the last fix.
        final long[] last = {0};
        return HostApplication.runUntil(20000, () -> {
            // A fix is given at most every 500 ms; the first pass always gives one because last
            // starts at 0.
            if (System.currentTimeMillis() - last[0] >= 500) {
                last[0] = System.currentTimeMillis();
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                // a float holds these seconds only in steps of 128: keep off them
                fix.setTime(last[0] / 1000 % 128 == 0 ? last[0] + 1000 : last[0]);
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // Records the second as set, so a reported time can be matched to a fix really
                // given.
                fixSeconds.add(fix.getTime() / 1000);
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                        .simulateLocation(fix);
            }
            // The condition is checked on every pass, whether or not a fix was given.
            return until.call();
        });
    }

    static boolean received(TrackingGateway gateway, double latitude) {
        for (TrackingGateway.Location location : gateway.getLocations()) {
            // Degrees times 600000 gives ten-thousandths of a minute, rounded; for example, 22.5
            // becomes 13500000.
            if (location.latitude == Math.round(latitude * 600000)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gpsFixesReachTheGatewayAfterTheLogin() throws Exception {
        gateway = new TrackingGateway();
        receiver = startReporting("20230001");
        assertTrue(drive(22.5, 113.9, () -> gateway.getLocations().size() >= 2));
        // Exactly one login, with the first serial.
        assertEquals(Arrays.asList("20230001"), gateway.getLogins());
        for (TrackingGateway.Location location : gateway.getLocations()) {
            // 1/10000 minute
            assertEquals(13500000, location.latitude);
            // 113.9 × 600000 = 68340000.
            assertEquals(68340000, location.longitude);
            assertEquals("20230001", location.sn);
            assertTrue(fixSeconds.contains(location.time));
        }

        // another receiver plugged in: the login follows its SN
        System.gc();
        // The receiver is replugged with a new serial, as another unit would be.
        receiver.detach();
        receiver.setDeviceInfo("20230009", "1.02", "1.03", "20231105");
        receiver.attach();
        // Waits until a 22.6 fix has arrived and the latest report carries the new serial.
        assertTrue(drive(22.6, 113.9, () -> received(gateway, 22.6)
                && "20230009".equals(gateway.getLocations().get(gateway.getLocations().size() - 1).sn)));
    }
}
