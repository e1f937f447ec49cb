/*
 * Drives the tyre swap screen, where two picked wheels are swapped by "69 a b", a and b being
 * receiver positions. With one wheel picked, a toast appears and no "69" is sent. A success moves
 * the readings on both the swap and main screens and shows a success toast. When the receiver
 * stays silent, the picked wheels go back to gray once the swap fails. The same wheel tapped twice
 * counts as one pick.
 */
package mate.steel.com.t620;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Set;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.PairSelectActivity;
import mate.steel.com.t620.activity.SwitchTyreActivity;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwapTyresTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void swapExchangesTwoPickedTyres() throws Exception {
        receiver = Screens.receiverWithTyres();
        // Tyre 3 (RR) gets 2.9/40 so its reading differs from RF's 2.4/25.
        receiver.setTyre(3, "100003", 2.9, 40, 0);
        MainScreenActivity main = Screens.startMain();
        PairSelectActivity select = Robolectric.buildActivity(PairSelectActivity.class).setup().get();
        select.findViewById(R.id.btnSwitch).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        SwitchTyreActivity swap = Robolectric.buildActivity(SwitchTyreActivity.class, intent).setup().get();
        HostApplication.runUntil(500, null);
        assertEquals("2.4/25 2.9/40", tyres(swap));

        // one wheel picked: the toast, nothing sent
        swap.findViewById(R.id.tyreRF).performClick();
        swap.findViewById(R.id.btnSetting).performClick();
        HostApplication.runUntil(500, null);
        assertEquals(swap.getString(R.string.strSelSwitchTyre), Screens.toast());
        // No command starting with "69" may have gone out.
        assertTrue(receiver.getCommands().stream().noneMatch(command -> command.startsWith("69")));

        // two: the receiver swaps them, and both screens show them in their new places
        swap.findViewById(R.id.tyreRR).performClick();
        swap.findViewById(R.id.btnSetting).performClick();
        HostApplication.runUntil(3000, () -> "2.9/40 2.4/25".equals(tyres(main)));
        // RF is position 1 and RR is 3; afterwards the receiver's entry 1 carries the sensor set
        // for tyre 3.
        assertTrue(receiver.getCommands().contains("69 01 03"));
        assertEquals("0x100003", receiver.getTyres().get(1).sensorId);
        assertEquals(swap.getString(R.string.descri_switch_success), Screens.toast());
        assertEquals("2.9/40 2.4/25", tyres(swap));
        assertEquals("2.9/40 2.4/25", tyres(main));

        // the receiver does not answer: once the swap has failed, the picked wheels stop blinking
        receiver.setAnswering(false);
        // Of these three taps, the command expected names positions 2 and 3, LF and RR, and those
        // two wheels are checked for gray.
        swap.findViewById(R.id.tyreRF).performClick();
        swap.findViewById(R.id.tyreRR).performClick();
        swap.findViewById(R.id.tyreLF).performClick();
        swap.findViewById(R.id.btnSetting).performClick();
        Set<Integer> gray = Collections.singleton(R.drawable.icon_carriage_wheel_normal_gray);
        // Each check samples LF for a full second, so the condition holds only once blinking has
        // stopped after the failure.
        assertTrue(HostApplication.runUntil(5000, () -> receiver.getCommands().contains("69 02 03")
                && gray.equals(Screens.imagesShown(swap.findViewById(R.id.ivWheelLF), 1000))));
        assertEquals(gray, Screens.imagesShown(swap.findViewById(R.id.ivWheelRR), 1000));

        // a wheel tapped twice fills one slot: nothing is swapped with itself
        receiver.setAnswering(true);
        swap.findViewById(R.id.tyreLR).performClick();
        swap.findViewById(R.id.tyreLR).performClick();
        swap.findViewById(R.id.btnSetting).performClick();
        HostApplication.runUntil(500, null);
        assertEquals(swap.getString(R.string.strSelSwitchTyre), Screens.toast());
        // "69 04 04" would swap LR with itself.
        assertFalse(receiver.getCommands().contains("69 04 04"));
    }

    /** Pressure/temperature shown at right front and right rear. */
    private static String tyres(android.app.Activity screen) {
        return Screens.text(screen, R.id.tyreRF, R.id.tvAirValue) + "/" + Screens.text(screen, R.id.tyreRF, R.id.tvTpValue) + " "
                + Screens.text(screen, R.id.tyreRR, R.id.tvAirValue) + "/" + Screens.text(screen, R.id.tyreRR, R.id.tvTpValue);
    }
}
