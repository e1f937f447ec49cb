package mate.steel.com.t620;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.service.HandlerService;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static mate.steel.com.t620.bean.TyreInfoBean.LOW_AP;
import static mate.steel.com.t620.bean.TyreInfoBean.LOW_POWER;
import static mate.steel.com.t620.bean.TyreInfoBean.TP_ABNORMAL;
import static mate.steel.com.t620.bean.TyreInfoBean.TYRE_LONG_INVALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmVoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TpmsReceiver receiver = new TpmsReceiver();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void abnormalTyresAreAnnouncedInOrder() throws Exception {
        // a clip is known by its place in the resource table, whatever descriptor opened it
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        receiver.setTyre(1, "100001", 2.4, 25, 0);
        receiver.setTyre(2, "100002", 1.6, 26, LOW_AP | TP_ABNORMAL);
        receiver.setTyre(3, "100003", 2.5, 27, LOW_POWER);
        receiver.setTyre(4, "100004", 2.5, 28, TYRE_LONG_INVALID);
        receiver.attach();
        ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();

        // left front low and hot, then the lost left rear sensor and the right rear's low battery;
        // the same reading again while they play does not restart them
        HostApplication.runUntil(5000, () -> players.size() == 1);
        DeviceManager.getInstance().requestTyreList();
        HostApplication.runUntil(3000, () -> false);
        assertEquals(clips(23, 22, 45, 36), played());

        // back to normal in the middle: the sequence stops
        players.clear();
        DeviceManager.getInstance().requestTyreList();
        HostApplication.runUntil(3000, () -> players.size() == 2);
        for (int i = 1; i <= 4; i++) {
            receiver.setTyre(i, "10000" + i, 2.4, 25, 0);
        }
        DeviceManager.getInstance().requestTyreList();
        HostApplication.runUntil(2000, () -> false);
        assertEquals(clips(23, 22), played());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // with the app's alarm sound off nothing plays
        AppSettings.setAlarmSoundOpen(false);
        receiver.setTyre(1, "100001", 1.5, 25, LOW_AP);
        DeviceManager.getInstance().requestTyreList();
        HostApplication.runUntil(2000, () -> false);
        assertEquals(2, players.size());

        // an alarm with no screen in front and no overlay brings the main screen forward
        while (shadowOf(app).getNextStartedActivity() != null) {
            // launches before this one
        }
        main.pause().stop();
        receiver.setTyre(4, "100004", 1.5, 25, LOW_AP);
        DeviceManager.getInstance().requestTyreList();
        HostApplication.runUntil(2000, () -> false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("ExtraInfo"));
        assertTrue(main.get().isFinishing());

        // the service destroyed, its device connection goes with it: a new alarm brings nothing forward
        HandlerService.serviceInstance.onDestroy();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // launches for the alarm before
        }
        receiver.setTyre(3, "100003", 1.5, 25, LOW_AP);
        DeviceManager.getInstance().requestTyreList();
        assertFalse(HostApplication.runUntil(2000, () -> shadowOf(app).peekNextStartedActivity() != null));

        // a new service connects again, and the alarm comes back
        Robolectric.buildService(HandlerService.class).create().startCommand(0, 1);
        assertTrue(HostApplication.runUntil(5000, () -> shadowOf(app).peekNextStartedActivity() != null));
    }

    private List<DataSource> played() {
        List<DataSource> sources = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            sources.add(player.getDataSource());
        }
        return sources;
    }

    /** raw alarm<position><type> */
    private List<DataSource> clips(int... names) throws Exception {
        List<DataSource> sources = new ArrayList<>();
        for (int name : names) {
            AssetFileDescriptor clip = app.getResources().openRawResourceFd(
                    app.getResources().getIdentifier("alarm" + name, "raw", app.getPackageName()));
            sources.add(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength()));
        }
        return sources;
    }
}
