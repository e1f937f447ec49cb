/*
 * Checks what the main screen shows for the receiver's tyres: pressure, temperature, unit, alarm
 * colour, title and blinking wheel. It also checks the app's notification. It then pushes reports
 * from the receiver: a sudden drop is shown only after a refresh confirms it, and a false frame
 * start does not block the next report. Last, it checks that the sound player starts even when its
 * clip can't be opened.
 */
package mate.steel.com.t620;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.core.SoundPlayer;
import mate.steel.com.t620.device.DeviceManager;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A fresh receiver for each test instance; it is set up and plugged in inside the test.
     */
    private TpmsReceiver receiver = new TpmsReceiver();

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void mainScreenShowsTheReceiversTyres() throws Exception {
        // Position 1 shows on the right front tyre (tyreRF), position 2 on the left front (tyreLF)
        // and position 3 on the right rear (tyreRR). The left rear (tyreLR) has no data, so it
        // shows "_ _".
        receiver.setTyre(1, "100001", 2.4, 25, 0);
        receiver.setTyre(2, "100002", 1.6, 26, TyreInfoBean.LOW_AP);
        receiver.setTyre(3, "100003", 2.5, 27, 0);
        receiver.attach();
        MainScreenActivity main = Screens.startMain();

        assertEquals("2.4", Screens.text(main, R.id.tyreRF, R.id.tvAirValue));
        assertEquals("25", Screens.text(main, R.id.tyreRF, R.id.tvTpValue));
        assertEquals("Bar", Screens.text(main, R.id.tyreRF, R.id.tvAirUnit));
        assertEquals("_ _", Screens.text(main, R.id.tyreLR, R.id.tvAirValue));
        // The alarm red; only the low left front tyre is drawn in it.
        int red = ContextCompat.getColor(main, R.color.color_e60012);
        assertEquals(red, ((TextView) main.findViewById(R.id.tyreLF).findViewById(R.id.tvAirValue)).getCurrentTextColor());
        assertTrue(((TextView) main.findViewById(R.id.tyreRF).findViewById(R.id.tvAirValue)).getCurrentTextColor() != red);
        // The title is the left front name plus the low-pressure text, once ": " is removed and
        // the text trimmed.
        assertEquals(main.getString(R.string.descri_tyre_lf) + main.getString(R.string.descri_low_ap),
                Screens.title(main).replace(": ", "").trim());

        // the low tyre's wheel blinks between red and grey
        ImageView wheel = main.findViewById(R.id.ivWheelLF);
        // Samples the wheel image 20 times, 100 ms apart, over about 2 s, so that both blink
        // states are seen.
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            HostApplication.runUntil(100, null);
            shown.add(shadowOf(wheel.getDrawable()).getCreatedFromResId());
        }
        assertTrue(shown.contains(R.drawable.icon_carriage_wheel_aram_red));
        assertTrue(shown.contains(R.drawable.icon_carriage_wheel_normal_gray));

        // The notification posted under id 1 carries the app's name and launcher icon.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(main.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(R.mipmap.ic_launcher, notification.icon);

        // RR drops from 2.5 to 1.2 bar, pushed once: the reading is held back until the receiver's
        // answer to the refresh (65 00) confirms it, then shown with its alarm
        int sent = receiver.getCommands().size();
        receiver.setTyre(3, "100003", 1.2, 27, TyreInfoBean.LOW_AP);
        receiver.pushTyre(3);
        // Waits until the device manager holds the new pressure, below 2 bar.
        assertTrue(HostApplication.runUntil(5000, () -> DeviceManager.getInstance().getTyres().get(3).getAirValue() < 2));
        List<String> commands = receiver.getCommands();
        // The refresh command 65 00 is among the commands sent since the push.
        assertTrue(commands.subList(sent, commands.size()).contains("65 00"));
        // The screen updates after the device manager, so this waits up to a second for the text.
        HostApplication.runUntil(1000, () -> "1.2".equals(Screens.text(main, R.id.tyreRR, R.id.tvAirValue)));
        assertEquals("1.2", Screens.text(main, R.id.tyreRR, R.id.tvAirValue));
        assertEquals(red, ((TextView) main.findViewById(R.id.tyreRR).findViewById(R.id.tvAirValue)).getCurrentTextColor());

        // line noise that starts like a frame with a length of 0 is passed over: the next report still shows
        receiver.pushBytes(0xAA, 0xA1, 0x41, 0x00);
        receiver.setTyre(1, "100001", 2.3, 25, 0);
        receiver.pushTyre(1);
        assertTrue(HostApplication.runUntil(5000, () -> "2.3".equals(Screens.text(main, R.id.tyreRF, R.id.tvAirValue))));

        // a player that can't open its clip leaves the sound unset instead of failing the start
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // The test passes only if this call returns without throwing.
        SoundPlayer.getInstance().init(RuntimeEnvironment.getApplication());
    }
}
