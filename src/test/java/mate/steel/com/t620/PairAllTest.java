/*
 * Checks the pair-all screen, opened from the pair-select screen. It sends the learning command 68
 * 0f and blinks the wheels. It shows a learned sensor on its wheel and reads back the others. It
 * sends 68 when it is destroyed. When no sensor is learned within three minutes, it shows a
 * timeout dialog. Closing that dialog, by tapping its text or by pressing back, posts a
 * PairExitEvent, which this class counts after registering with EventBus.
 */
package mate.steel.com.t620;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mate.steel.com.t620.activity.PairAllActivity;
import mate.steel.com.t620.activity.PairSelectActivity;
import mate.steel.com.t620.event.PairExitEvent;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairAllTest {
    private TpmsReceiver receiver;
    /**
     * Counts each PairExitEvent received after the register call below.
     */
    private int exits;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Subscribe
    public void onExit(PairExitEvent event) {
        exits++;
    }

    @Test
    public void pairAllLearnsTheSensorsAndTimesOut() throws Exception {
        receiver = Screens.receiverWithTyres();
        Screens.startMain();
        PairSelectActivity select = Robolectric.buildActivity(PairSelectActivity.class).setup().get();
        select.findViewById(R.id.btnPairAll).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        ActivityController<PairAllActivity> first = Robolectric.buildActivity(PairAllActivity.class, intent).setup();
        final PairAllActivity pair = first.get();
        // Waits until the learning command 68 0f has gone to the receiver.
        HostApplication.runUntil(2000, () -> receiver.getCommands().contains("68 0f"));

        // learning: the wheels blink; a learned sensor shows on its wheel, the others are read back
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.icon_carriage_wheel_normal_gray, R.drawable.icon_carriage_wheel_normal_small_gray)),
                Screens.imagesShown(pair.findViewById(R.id.ivWheelRF), 1000));
        // Sensor abcdef is learned at position 1, the right front tyre, with 2.6 bar and 30
        // degrees.
        receiver.waitToLearn(1, "abcdef", 2.6, 30);
        // 2.4 on the left front tyre is the reading the receiver already held, read back after the
        // learning.
        HostApplication.runUntil(3000, () -> "2.4".equals(Screens.text(pair, R.id.tyreLF, R.id.tvAirValue)));
        assertEquals("2.6", Screens.text(pair, R.id.tyreRF, R.id.tvAirValue));
        assertEquals("30", Screens.text(pair, R.id.tyreRF, R.id.tvTpValue));
        assertNull(Screens.dialog());

        // leaving stops the learning
        first.pause().stop().destroy();
        HostApplication.runUntil(1000, () -> lastCommand().equals("68"));
        assertEquals("68", lastCommand());

        // no sensor within three minutes: the timeout dialog; its text and back leave
        EventBus.getDefault().register(this);
        // A second pair-all screen is built from the same intent, so learning starts again.
        PairAllActivity again = Robolectric.buildActivity(PairAllActivity.class, intent).setup().get();
        HostApplication.runUntil(1000, () -> lastCommand().equals("68 0f"));
        HostApplication.runUntil(500, null);
        assertNull(Screens.dialog());
        // 179 s on the looper clock, plus up to 3 s of running below, carries the screen past
        // three minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        HostApplication.runUntil(3000, () -> Screens.dialog() != null);
        Dialog dialog = Screens.dialog();
        assertEquals(again.getString(R.string.descri_pair_timeout), Screens.text(dialog.getWindow().getDecorView(), R.id.textVContent));
        // Tapping the text posts one exit and finishes the screen.
        Screens.click(dialog, R.id.textVContent);
        assertEquals(1, exits);
        assertTrue(again.isFinishing());
        // Back on the dialog posts a second exit.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, exits);
    }

    /**
     * The last command sent to the receiver; the list must not be empty.
     */
    private String lastCommand() {
        List<String> commands = receiver.getCommands();
        return commands.get(commands.size() - 1);
    }
}
