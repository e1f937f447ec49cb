/*
 * Runs the settings screen's actions while tyre 2 reports low pressure, so an alarm is active
 * throughout. It picks stay-time levels, turns the receiver's alarm sound off through a handshake,
 * and switches the app alarm sound off and on. Last comes a reset back to Bar, 30 s, sound on and
 * default limits. Each confirmed action goes through confirm, which checks the dialog's question
 * before pressing its right button. field reads private state of DeviceManager and AppHelper by
 * reflection.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.helper.AppHelper;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void stayTimeSoundDeviceSoundAndReset() throws Exception {
        receiver = Screens.receiverWithTyres();
        // Tyre 2 at 1.5 with LOW_AP raises the alarm that the sound switch later silences and
        // restarts.
        receiver.setTyre(2, "100002", 1.5, 26, TyreInfoBean.LOW_AP);
        // Receiver limits that the reset must overwrite with 33, 17, 80.
        receiver.setSettings(40, 20, 90);
        MainScreenActivity main = Screens.startMain();
        main.findViewById(R.id.btnSetting).performClick();
        SettingsActivity settings = Screens.<SettingsActivity>next(main).get();

        // stay time: a level, then forever
        ((ViewGroup) settings.findViewById(R.id.llTireSettings)).getChildAt(5).performClick();
        Activity stay = Screens.next(settings).get();
        Screens.item(stay, 0).performClick();
        // Item 0 of the stay-time list stores 5 seconds; item 5 stores forever as -1.
        assertEquals(5, AppSettings.getShowTimeSeconds());
        Screens.item(stay, 5).performClick();
        assertEquals(stay.getString(R.string.str_forever), Screens.text(Screens.item(stay, 5), R.id.textV));
        assertEquals(-1, AppSettings.getShowTimeSeconds());

        // the receiver's alarm sound: confirmed, the handshake goes out and its answer comes back
        settings.findViewById(R.id.textVAlarmSoundDeviceClose).performClick();
        confirm(R.string.stringSettingsIsCloseDeviceSound);
        // The handshake's answer has come back once DeviceManager holds no pending callback.
        HostApplication.runUntil(2000, () -> field(DeviceManager.getInstance(), "pendingCallback") == null);
        assertEquals(1, receiver.getHandshakeCount());
        assertNull(field(DeviceManager.getInstance(), "pendingCallback"));

        // app alarm sound off after its confirmation: the low tyre's alarm stops and stays quiet
        View sound = settings.findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine).findViewById(R.id.imageVSwitch);
        sound.performClick();
        confirm(R.string.stringSettingsIsCloseAppSound);
        assertFalse(AppSettings.isAlarmSoundOpen());
        HostApplication.runUntil(1500, null);
        // Within 1.5 s, AppHelper's static alarm player is cleared.
        assertNull(field(null, "alarmPlayer"));
        // on again: the current alarm is played again at once
        sound.performClick();
        // Turning the sound back on asks no confirmation, so no dialog may be showing.
        assertNull(Screens.dialog());
        assertTrue(AppSettings.isAlarmSoundOpen());
        assertNotNull(field(null, "alarmPlayer"));

        // reset, confirmed, with the alarm still playing and units and sound set otherwise
        DeviceManager.getInstance().setAirUnit("Psi");
        AppSettings.setAlarmSoundOpen(false);
        settings.findViewById(R.id.textVReset).performClick();
        confirm(R.string.stringSettingsIsReset);
        assertEquals("Bar", DeviceManager.getInstance().getAirUnit());
        assertEquals(30, AppSettings.getShowTimeSeconds());
        assertTrue(AppSettings.isAlarmSoundOpen());
        // The reset turns the sound on yet leaves no alarm player, and clears the main screen's LF
        // reading to "_ _".
        assertNull(field(null, "alarmPlayer"));
        assertEquals("_ _", Screens.text(main, R.id.tyreLF, R.id.tvAirValue));
        // The reset also writes default limits to the receiver; reaching 33 in the first slot
        // marks the write.
        HostApplication.runUntil(3000, () -> receiver.getSettings()[0] == 33);
        assertArrayEquals(new int[]{33, 17, 80}, receiver.getSettings());
    }

    private static void confirm(int question) {
        // Screens.dialog returns null when no dialog is showing, so a missing confirmation fails
        // here.
        assertEquals(RuntimeEnvironment.getApplication().getString(question), Screens.text(Screens.dialog().getWindow().getDecorView(), R.id.textVContent));
        Screens.click(Screens.dialog(), R.id.textVRight);
    }

    /** DeviceManager's pending callback, AppHelper's alarm player (static). */
    private static Object field(Object owner, String name) throws Exception {
        // A null owner selects AppHelper's static fields; getDeclaredField sees only fields
        // declared on that exact class.
        Field field = (owner == null ? AppHelper.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
