package mate.steel.com.t620;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.activity.VersionActivity;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionScreenTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void versionScreenShowsTheReceiversAndAppsVersions() throws Exception {
        receiver = Screens.receiverWithTyres();
        Screens.startMain();
        receiver.setDeviceInfo("8613012345678901", "1.02", "2.10", "20231105");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.textVVersion).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        final VersionActivity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        // The main looper advances 10 ms a step for up to 3000 ms; the result is not checked, so a
        // timeout shows up as the assertEquals failure below.
        HostApplication.runUntil(3000, () -> rows(version).get(0).endsWith("8613012345678901"));

        String app = version.getPackageManager().getPackageInfo(version.getPackageName(), 0).versionName
                + ".15." + version.getApplicationInfo().targetSdkVersion;
        assertEquals(Arrays.asList(version.getString(R.string.str_dev_sn) + "8613012345678901",
                version.getString(R.string.str_dev_hd_ver) + "1.02",
                version.getString(R.string.str_dev_soft_ver) + "2.10",
                version.getString(R.string.str_app_ver) + app,
                "TID：20231105"), rows(version));
    }

    /**
     * Reads only the RecyclerView's attached children, so a row not laid out is not listed.
     */
    private static List<String> rows(VersionActivity version) {
        RecyclerView list = version.findViewById(R.id.recyclerV);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textV)).getText().toString());
        }
        return rows;
    }
}
