/*
 * Checks the settings rows against the receiver's limits: pressure unit, max pressure, min
 * pressure, temperature unit, temperature limit and stay time, in that order. After a reconnect
 * the rows reread the new limits, and unit changes show on the main screen at once. A max pressure
 * set on the number wheel is written with a "66 00 " command. A min pressure above the max is
 * refused with a toast and sends nothing. drag feeds touch events to the wheel, and writes counts
 * write commands sent to the receiver.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.device.DeviceManager;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLimitsTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void settingsShowUnitsAndWriteLimits() throws Exception {
        receiver = Screens.receiverWithTyres();
        // Pressure limits are in tenths of a bar, so 30 and 20 show as 3.0 and 2.0; 85 shows as
        // is.
        receiver.setSettings(30, 20, 85);
        MainScreenActivity main = Screens.startMain();
        main.findViewById(R.id.btnSetting).performClick();
        final SettingsActivity settings = Screens.<SettingsActivity>next(main).get();
        // The max row reading 3.0 shows the limits have arrived from the receiver.
        HostApplication.runUntil(3000, () -> "3.0".equals(row(settings, 1)));
        String shown = "";
        for (int i = 0; i < 6; i++) {
            shown += row(settings, i) + " ";
        }
        assertEquals("Bar 3.0 2.0 \u2103 85 30s ", shown);

        // the receiver comes back with other limits: the screen reads them again
        receiver.setSettings(32, 18, 80);
        receiver.setTyre(2, "100002", 1.8, 26, 0);
        // Detach, one second apart, then attach again acts as a reconnect that brings the new
        // limits.
        receiver.detach();
        HostApplication.runUntil(1000, null);
        receiver.attach();
        HostApplication.runUntil(5000, () -> "3.2".equals(row(settings, 1)));
        assertEquals("1.8", row(settings, 2));
        // Waits for all four tyres so the main screen has every value before the units change.
        HostApplication.runUntil(5000, () -> DeviceManager.getInstance().getTyres().size() == 4);

        // units: the main screen follows at once
        rowView(settings, 0).performClick();
        Screens.item(Screens.next(settings).get(), 1).performClick();
        // Item 1 of the unit list is Psi: RF's 2.4 bar times 14.5 gives 34.8, and LF's 1.8 gives
        // 26.1.
        assertEquals("34.8", Screens.text(main, R.id.tyreRF, R.id.tvAirValue));
        assertEquals("Psi", Screens.text(main, R.id.tyreRF, R.id.tvAirUnit));
        assertEquals("26.1", Screens.text(main, R.id.tyreLF, R.id.tvAirValue));
        rowView(settings, 3).performClick();
        Screens.item(Screens.next(settings).get(), 1).performClick();
        // Item 1 of the temperature list is Fahrenheit: RF's 25 °C gives 25 × 1.8 + 32 = 77.
        assertEquals("77", Screens.text(main, R.id.tyreRF, R.id.tvTpValue));
        assertEquals("\u2109", Screens.text(main, R.id.tyreRF, R.id.tvTpUnit));

        // max pressure scrolled from 3.2 up five rows to 3.7: written, and the receiver holds it
        rowView(settings, 1).performClick();
        Activity limit = Screens.next(settings).get();
        // Each row is 0.1 bar, so five rows up take the max from 3.2 to 3.7.
        drag(limit, 5);
        limit.findViewById(R.id.imageViewBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(limit).getResultCode());
        Intent result = shadowOf(limit).getResultIntent();
        // The result is handed to the settings screen by hand, as the system would on return.
        shadowOf(settings).receiveResult(limit.getIntent(), Activity.RESULT_OK, result);
        HostApplication.runUntil(3000, () -> receiver.getSettings()[0] == 37);
        // Only the max changes; min 18 and temperature 80 are written unchanged.
        assertArrayEquals(new int[]{37, 18, 80}, receiver.getSettings());

        // min pressure scrolled to the top, 3.9, above the max: refused, nothing written
        int writes = writes();
        rowView(settings, 2).performClick();
        limit = Screens.next(settings).get();
        // Forty rows from 1.8 overshoot; the wheel stops at its top value, 3.9.
        drag(limit, 40);
        limit.findViewById(R.id.imageViewBack).performClick();
        assertEquals(limit.getString(R.string.strPressureLowerLimitError), Screens.toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(limit).getResultCode());
        assertTrue(limit.isFinishing());
        HostApplication.runUntil(1000, null);
        assertEquals(writes, writes());
        assertArrayEquals(new int[]{37, 18, 80}, receiver.getSettings());
    }

    private int writes() {
        int count = 0;
        for (String command : receiver.getCommands()) {
            // Limit writes are the commands starting with "66 00 ".
            count += command.startsWith("66 00 ") ? 1 : 0;
        }
        return count;
    }

    private static View rowView(SettingsActivity settings, int index) {
        return ((ViewGroup) settings.findViewById(R.id.llTireSettings)).getChildAt(index);
    }

    private static String row(SettingsActivity settings, int index) {
        return Screens.text(rowView(settings, index), R.id.textVValue);
    }

    /** A finger drags the picker up by that many rows, slowly, and lifts. */
    private static void drag(Activity screen, int rows) throws Exception {
        View picker = screen.findViewById(R.id.numberWheelView);
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        float x = at[0] + picker.getWidth() / 2f;
        // The drag starts at the picker's horizontal center, 5 px above its bottom edge.
        float y = at[1] + picker.getHeight() - 5;
        // A quarter of one row, taking the picker as five rows high; for a 500 px picker a row is
        // 100 px and a step 25 px, so five rows take 20 moves.
        float step = picker.getHeight() / 5f / 4f;
        long down = SystemClock.uptimeMillis();
        long t = down;
        screen.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves come 100 ms apart, so the drag stays slow.
        for (int i = 1; i <= rows * 4; i++) {
            t += 100;
            screen.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
        }
        // The finger rests a further second at the final point before lifting, so the wheel lands
        // on the dragged row.
        t += 1000;
        screen.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x, y - rows * 4 * step, 0));
        // Lets the wheel settle before the caller reads or confirms the value.
        HostApplication.runUntil(500, null);
    }
}
