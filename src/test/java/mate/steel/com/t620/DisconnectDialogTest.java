/*
 * Follows the disconnect dialog as the receiver goes silent, is unplugged and comes back. The
 * receiver is attached but not answering, so the main screen raises the dialog with the
 * disconnection text. The right button closes it. Unplugging brings it back; plugging in again
 * while answering removes it, and the tyre reading appears. The left button finishes the screen.
 * The receiver is detached after the test so the next one starts unplugged.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisconnectDialogTest {
    private TpmsReceiver receiver = new TpmsReceiver();

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void disconnectDialogFollowsTheReceiver() throws Exception {
        receiver.setTyre(1, "100001", 2.4, 25, 0);
        // Plugged in but silent, so the screen gets no replies and must show the dialog by itself
        // within the 5 s.
        receiver.setAnswering(false);
        receiver.attach();
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        HostApplication.runUntil(5000, () -> Screens.dialog() != null);
        Dialog dialog = Screens.dialog();
        assertEquals(main.getString(R.string.descri_disconnecttion), Screens.text(dialog.getWindow().getDecorView(), R.id.textVContent));

        // The right button closes only the dialog; the screen stays open.
        Screens.click(dialog, R.id.textVRight);
        assertNull(Screens.dialog());

        // unplugged, the dialog comes back; plugged in again and answering, it goes
        receiver.setAnswering(true);
        // Answering is switched on before the detach, so the later attach brings replies at once.
        receiver.detach();
        HostApplication.runUntil(1000, () -> Screens.dialog() != null);
        assertNotNull(Screens.dialog());
        receiver.attach();
        HostApplication.runUntil(3000, () -> Screens.dialog() == null);
        assertNull(Screens.dialog());
        // The dialog may close before any reading arrives, so this waits until tyre 1's 2.4 bar
        // shows in the tyreRF view.
        HostApplication.runUntil(3000, () -> "2.4".equals(Screens.text(main, R.id.tyreRF, R.id.tvAirValue)));
        assertEquals("2.4", Screens.text(main, R.id.tyreRF, R.id.tvAirValue));

        // "No" closes the screen
        receiver.detach();
        HostApplication.runUntil(1000, () -> Screens.dialog() != null);
        // The left button answers no and must finish the screen, not just close the dialog.
        Screens.click(Screens.dialog(), R.id.textVLeft);
        assertTrue(main.isFinishing());
    }
}
