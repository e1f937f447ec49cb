/*
 * Simulates plugging in the receiver: the attach intent must resolve through the manifest to
 * UsbActivity, which finishes itself. Just after boot, the main screen starts with the attach
 * action in its "ExtraInfo" extra and toasts the engine start. With a low tyre, it stays open past
 * the stay time. Three minutes later, with overlays allowed and the floating window on, an attach
 * updates and shows the floating tyre window instead of starting a screen.
 */
package mate.steel.com.t620;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.TimeLevels;
import mate.steel.com.t620.overlay.FloatingView;
import mate.steel.com.t620.service.MyApplication;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbAttachTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TpmsReceiver receiver = new TpmsReceiver();

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void attachOpensTheMainScreenOrTheOverlay() throws Exception {
        // The first stay level; the 7 s run below outlasts it.
        AppSettings.setShowTime(TimeLevels.LEVELS[0]);
        receiver.setTyre(1, "100001", 2.4, 25, 0);
        // Tyre 2's low pressure is the abnormal tyre that keeps the main screen open.
        receiver.setTyre(2, "100002", 1.6, 26, TyreInfoBean.LOW_AP);
        receiver.attach();

        // just after boot: the service connects 2 s later, then the main screen opens as a USB start
        plugIn();
        // peek leaves the intent in place, so the next line can take it.
        HostApplication.runUntil(5000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, launched.getStringExtra("ExtraInfo"));

        // it says the engine has just started, and with a tyre abnormal it stays past the stay time
        ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class, launched).setup();
        assertEquals(main.get().getString(R.string.strEngineStart), Screens.toast());
        // A condition that is never true makes runUntil run the full 7 s.
        HostApplication.runUntil(7000, () -> false);
        assertFalse(main.get().isFinishing());

        // later, with the overlay on, an attach opens the overlay's tyre window, not the screen
        main.pause().stop();
        // Drains the intents already started, so the final check sees only what the second attach
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screen's permission requests
        }
        // Moving the clock three minutes ahead takes the next attach out of the just-after-boot
        // case.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.setFloatingWindowOpen(true);
        receiver.detach();
        // New values are set while detached, so a 2.2 in the window proves fresh data.
        receiver.setTyre(1, "100001", 2.2, 25, 0);
        receiver.setTyre(2, "100002", 2.4, 26, 0);
        receiver.attach();
        plugIn();
        FloatingView window = MyApplication.appInstance.tyreFloatController.getWindowView();
        // Waits for the window's right-top cell, RF, to show the new 2.2.
        HostApplication.runUntil(5000, () -> "2.2".equals(Screens.text(window.getView().findViewById(R.id.layoutTpmsValueRightTop), R.id.textViewPress)));
        assertTrue(window.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The system's part: USB_DEVICE_ATTACHED resolved through the manifest, the activity started. */
    private void plugIn() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, receiver.getDevice());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(attached, 0);
        // Exactly one activity may match the attach intent.
        assertEquals(1, found.size());
        assertEquals(UsbActivity.class.getName(), found.get(0).activityInfo.name);
        ActivityController<UsbActivity> usb = Robolectric.buildActivity(UsbActivity.class, attached).setup();
        // UsbActivity finishes itself during setup, before it is torn down.
        assertTrue(usb.get().isFinishing());
        usb.pause().stop().destroy();
    }
}
