package mate.steel.com.t620;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import mate.steel.com.t620.core.LocationDbManager;
import stubs.TpmsReceiver;
import stubs.TrackingGateway;

import static mate.steel.com.t620.LocationReportTest.drive;
import static mate.steel.com.t620.LocationReportTest.received;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {
    private static final String SN = "20230002";
    private TrackingGateway gateway;
    private TpmsReceiver receiver;

    @After
    public void tearDown() throws Exception {
        receiver.detach();
        gateway.stop();
    }

    private static int cachedRows() {
        return LocationDbManager.getInstance().queryLocations(SN).size();
    }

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
        assertTrue(drive(22.5, 113.9, () -> received(gateway, 22.5)));

        // the network goes: the reporter stops and caches; it comes back: the cache is uploaded
        network(false);
        assertTrue(drive(23.0, 114.0, () -> cachedRows() >= 1));
        assertFalse(received(gateway, 23.0));
        network(true);
        assertTrue(drive(23.5, 114.5, () -> received(gateway, 23.0) && cachedRows() == 0));

        // the gateway goes down and comes back
        gateway.stop();
        assertTrue(drive(24.0, 115.0, () -> cachedRows() >= 1));
        gateway = new TrackingGateway();
        assertTrue(drive(24.5, 115.5, () -> received(gateway, 24.0) && cachedRows() == 0));
    }
}
