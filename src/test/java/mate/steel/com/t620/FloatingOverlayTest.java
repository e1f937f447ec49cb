/*
 * Drives the floating overlay held by the application's TyreFloatController: a small button and a
 * window with the four tyres. The overlay is switched on from the settings screen, opened from the
 * main screen. The test then checks that dragging stores the button's place and that the button
 * fades. Tapping swaps the button for the window and back. Abnormal data opens the window only
 * while the main screen is not in front. Switching off hides both, and switching on restores the
 * stored place. The views are compared with what the shadow window manager holds.
 */
package mate.steel.com.t620;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.overlay.TyreFloatController;
import mate.steel.com.t620.service.MyApplication;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingOverlayTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void overlayButtonAndTyreWindow() throws Exception {
        // Lets Settings.canDrawOverlays report true for the app.
        ShadowSettings.setCanDrawOverlays(true);
        receiver = Screens.receiverWithTyres();
        ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        // Waits for the first readings, so the window later has values to show.
        HostApplication.runUntil(5000, () -> "2.4".equals(Screens.text(main.get(), R.id.tyreRF, R.id.tvAirValue)));
        TyreFloatController overlay = MyApplication.appInstance.tyreFloatController;
        // Both views are taken once; every later check looks for these same objects in the window
        // manager's list, whether they are shown or not.
        View button = overlay.buttonView.getView();
        View window = overlay.getWindowView().getView();

        // the switch on in settings shows the button; dragged, it keeps its new place; it fades
        main.get().findViewById(R.id.btnSetting).performClick();
        main.pause().stop();
        // The settings screen is built from the intent the settings button started. The main
        // screen is paused and stopped first, so it is not in front for the abnormal-data case
        // below.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        View floatingSwitch = settings.get().findViewById(R.id.idIncludeFloatingWindowSwitch).findViewById(R.id.imageVSwitch);
        floatingSwitch.performClick();
        assertOverlays(true, false);
        // A press at (100,100), a move to (160,130) and a release move the button by 60 and 30.
        // The stored place is packed as x*1000+y, here 60030, so a single assert checks both
        // coordinates.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 160, 130);
        touch(button, MotionEvent.ACTION_UP, 160, 130);
        assertEquals(60 * 1000 + 30, AppSettings.getFloatingWindowX() * 1000 + AppSettings.getFloatingWindowY());
        View buttonText = button.findViewById(R.id.textViewButton);
        // Just after the touch the text is at 0.8 alpha; after 6.5 s of idle looping it has faded
        // to 0.4.
        assertEquals(0.8f, buttonText.getAlpha(), 0.01f);
        HostApplication.runUntil(6500, () -> false);
        assertEquals(0.4f, buttonText.getAlpha(), 0.01f);

        // tapped, it opens the window with the four tyres; the window tapped gives the button back
        touch(button, MotionEvent.ACTION_DOWN, 160, 130);
        touch(button, MotionEvent.ACTION_UP, 160, 130);
        assertOverlays(false, true);
        // The window shows the receiver's starting readings and the units, here bar and degrees
        // Celsius, joined with a space.
        assertEquals("2.4", Screens.text(window.findViewById(R.id.layoutTpmsValueLeftTop), R.id.textViewPress));
        assertEquals("28", Screens.text(window.findViewById(R.id.layoutTpmsValueLeftBottom), R.id.textViewTemp));
        assertEquals("Bar \u2103", Screens.text(window, R.id.textViewPressUnit) + " " + Screens.text(window, R.id.textViewTempUnit));
        window.performClick();
        assertOverlays(true, false);

        // abnormal data, handed over by the service, opens the window while the main screen is not in front
        receiver.setTyre(2, "100002", 1.6, 26, TyreInfoBean.LOW_AP);
        // pushTyre sends tyre 2 without a request, as the service hands over data on its own.
        receiver.pushTyre(2);
        HostApplication.runUntil(2000, () -> overlay.getWindowView().isShowing());
        assertOverlays(false, true);
        // The top-left pressure now shows the abnormal 1.6.
        assertEquals("1.6", Screens.text(window.findViewById(R.id.layoutTpmsValueLeftTop), R.id.textViewPress));

        // the switch off (confirmed) hides both; on again, the button is back at its place
        floatingSwitch.performClick();
        // Switching off asks for confirmation, and the right button confirms it.
        Screens.click(Screens.dialog(), R.id.textVRight);
        assertOverlays(false, false);
        floatingSwitch.performClick();
        assertOverlays(true, false);
        // After the switch is back on, the button's layout params again hold 60 and 30, taken from
        // the stored place.
        assertEquals(60 * 1000 + 30, overlay.buttonView.getLayoutParams().x * 1000 + overlay.buttonView.getLayoutParams().y);

        // with the main screen in front, abnormal data leaves the button
        settings.pause().stop().destroy();
        // The main screen is restarted and resumed, so it is in front again.
        main.restart().resume();
        receiver.setTyre(3, "100003", 1.6, 26, TyreInfoBean.LOW_AP);
        receiver.pushTyre(3);
        // The expected result is that nothing changes, so there is no condition to wait for; the
        // full 2 s runs.
        HostApplication.runUntil(2000, () -> false);
        assertOverlays(true, false);
    }

    /** whether the window manager holds the button and the window */
    private static void assertOverlays(boolean button, boolean window) {
        TyreFloatController overlay = MyApplication.appInstance.tyreFloatController;
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Both flags are compared as one string such as "true false", so a failure shows the state
        // of both views at once.
        assertEquals(button + " " + window, views.contains(overlay.buttonView.getView()) + " " + views.contains(overlay.getWindowView().getView()));
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are 0 and the meta state is 0; only the action and the
        // coordinates matter to the handlers.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
