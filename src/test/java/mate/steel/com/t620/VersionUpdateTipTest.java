package mate.steel.com.t620;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mate.steel.com.t620.activity.VersionActivity;
import stubs.ApiServer;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTipTest {
    private TpmsReceiver receiver;
    private ApiServer server;

    @After
    public void stop() {
        receiver.detach();
        server.stop();
    }

    @Test
    public void versionScreenOffersTheDownloadedApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow, so the app's permission checks pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        server = Screens.apiServer();
        // Upgrade type "1", not the forcing "99"; the five bytes' MD5 is sent as android_app_md5.
        server.offer("1.1", "1", new byte[]{1, 2, 3, 4, 5});
        receiver = Screens.receiverWithTyres();

        // before the APK is there, no row shows the tip
        assertEquals(null, tipRow(Robolectric.buildActivity(VersionActivity.class).setup().get()));

        // the main screen offers the checked APK; declined there, the version screen offers it again
        Screens.startMain();
        // Up to 20 s, since fetching the app info and downloading run on real threads.
        assertTrue(HostApplication.runUntil(20000, () -> Screens.dialog() != null));
        Screens.click(Screens.dialog(), R.id.textVLeft);
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
        View row = tipRow(version);
        assertTrue(Screens.text(row, R.id.textV).startsWith(version.getString(R.string.str_app_ver)));
        // The visible versionPanel is the tip; its click opens a dialog whose right button
        // confirms the install.
        row.findViewById(R.id.versionPanel).performClick();
        Screens.click(Screens.dialog(), R.id.textVRight);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("mate.steel.com.t620.fileProvider", install.getData().getAuthority());
    }

    /** The row whose new-version tip shows, once the rows are bound. */
    private static View tipRow(VersionActivity version) throws Exception {
        RecyclerView rows = version.findViewById(R.id.recyclerV);
        // Result ignored: with no rows bound, the loop finds nothing and null is returned.
        HostApplication.runUntil(1000, () -> rows.getChildCount() > 0);
        View shown = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.versionPanel).getVisibility() == View.VISIBLE) {
                // At most one row may show the tip.
                assertEquals(null, shown);
                shown = rows.getChildAt(i);
            }
        }
        return shown;
    }
}
