/*
 * Checks that location fixes are stored in the local database while reports can't be delivered,
 * and sent once delivery works again. Delivery fails first through a disconnected network and
 * later through a stopped gateway. The reporter is reached through reflection to run its minute
 * cache upload at once, and then to wait for its cache thread. The driving and lookup helpers come
 * from LocationReportTest.
 */
package mate.steel.com.t620;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mate.steel.com.t620.core.LocationDbManager;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.yingyan.LocationReporter;
import stubs.TpmsReceiver;
import stubs.TrackingGateway;

import static mate.steel.com.t620.LocationReportTest.drive;
import static mate.steel.com.t620.LocationReportTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {
    /**
     * A serial of its own, so that cachedRows counts only this test's rows.
     */
    private static final String SN = "20230002";
    private TrackingGateway gateway;
    private TpmsReceiver receiver;

    @After
    public void tearDown() throws Exception {
        receiver.detach();
        gateway.stop();
    }

    /**
     * Counts the rows stored for this serial in the location database; zero means the cache has
     * been emptied.
     */
    private static int cachedRows() {
        return LocationDbManager.getInstance().queryLocations(SN).size();
    }

    /** The reporter's cache upload, as its timer runs it each minute, and the cache thread's work that follows. */
    private static void cacheUploadTick() throws Exception {
        // A null owner reads the static field that holds the application's reporter.
        Object reporter = field(MyApplication.class, null, "locationReporter");
        ((TimerTask) field(LocationReporter.class, reporter, "cacheUploadTask")).run();
        Handler cache = (Handler) field(LocationReporter.class, reporter, "cacheHandler");
        CountDownLatch done = new CountDownLatch(1);
        // The outer runnable runs after work already queued on the cache thread, and the inner one
        // runs after anything that work queued in turn. When the latch opens, the upload's
        // follow-up work is done.
        cache.post(() -> cache.post(done::countDown));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Reads a declared field of type, even a private one; owner is null for a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sets the active mobile network to connected or disconnected, then broadcasts the
     * connectivity change so the app's receivers react to it.
     */
    private static void network(boolean connected) {
        NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void locationsAreCachedWhileOfflineAndUploadedLater() throws Exception {
        gateway = new TrackingGateway();
        receiver = LocationReportTest.startReporting(SN);
        // While online, the first fix reaches the gateway.
        assertTrue(drive(22.5, 113.9, () -> received(gateway, 22.5)));

        // the network goes: the reporter stops and caches; it comes back: the cache is uploaded
        network(false);
        // Offline, the next fix lands in the cache instead of reaching the gateway.
        assertTrue(drive(23.0, 114.0, () -> cachedRows() >= 1));
        assertFalse(received(gateway, 23.0));

        // the minute's upload of the cache, while offline, caches no row a second time (a stale fix
        // stops the reporter's own resending first)
        Location stale = new Location(LocationManager.GPS_PROVIDER);
        // 600000 ms is ten minutes, so this fix is old.
        stale.setTime(System.currentTimeMillis() - 600000);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(stale);
        // The stored content of the first cached row, used to spot any duplicate of it.
        String first = LocationDbManager.getInstance().queryLocations(SN).get(0).getGpsInfoBean();
        cacheUploadTick();
        // Exactly one row still holds that content after the offline upload attempt.
        assertEquals(1, LocationDbManager.getInstance().queryLocations(SN).stream().filter(row -> first.equals(row.getGpsInfoBean())).count());
        network(true);
        // Back online: the cached 23.0 fix arrives and the cache empties.
        assertTrue(drive(23.5, 114.5, () -> received(gateway, 23.0) && cachedRows() == 0));

        // the gateway goes down and comes back
        gateway.stop();
        assertTrue(drive(24.0, 115.0, () -> cachedRows() >= 1));
        gateway = new TrackingGateway();
        // The fix cached while the gateway was down arrives at the new gateway, and the cache
        // empties.
        assertTrue(drive(24.5, 115.5, () -> received(gateway, 24.0) && cachedRows() == 0));
    }
}
