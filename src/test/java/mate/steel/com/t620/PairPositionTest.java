/*
 * Drives the pair-by-position screen against a simulated tyre receiver, with each tap sending "68"
 * plus a position byte and each learned sensor showing its pressure at one position only. Learning
 * the same sensor at a second position moves it there. When no sensor arrives for three minutes, a
 * dialog appears; tapping its text posts one PairTimeoutEvent and finishes the screen, and
 * destroying the screen sends a bare "68". A second screen built from the same intent then checks
 * that a disconnect stops a blinking wheel. The test subscribes itself on the default EventBus
 * only for the timeout part, so onTimeout counts just that one event.
 */
package mate.steel.com.t620;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import mate.steel.com.t620.activity.PairSelectActivity;
import mate.steel.com.t620.activity.PairWithPositionActivity;
import mate.steel.com.t620.event.PairTimeoutEvent;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairPositionTest {
    private TpmsReceiver receiver;
    /**
     * Counted by onTimeout, and only after the test registers this object with the default
     * EventBus, so the learning steps before that add nothing.
     */
    private int timeouts;

    @After
    public void unplug() {
        // Detaches the receiver the test plugged in, so no attached device carries over into the
        // next test.
        receiver.detach();
    }

    @Subscribe
    public void onTimeout(PairTimeoutEvent event) {
        timeouts++;
    }

    @Test
    public void pairOneLearnsThatPosition() throws Exception {
        receiver = Screens.receiverWithTyres();
        Screens.startMain();
        PairSelectActivity select = Robolectric.buildActivity(PairSelectActivity.class).setup().get();
        select.findViewById(R.id.btnPairPosition).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        // The intent captured from the select screen's click is kept, because a second pair screen
        // is built from it later.
        ActivityController<PairWithPositionActivity> first = Robolectric.buildActivity(PairWithPositionActivity.class, intent).setup();
        final PairWithPositionActivity pair = first.get();
        HostApplication.runUntil(500, null);

        // the tapped wheel learns: the ack blinks it green, the sensor is stored for it only
        pair.findViewById(R.id.tyreLF).performClick();
        // Positions map to the byte after "68": LF is 02, RF 01, RR 03, LR 04, matching the
        // position passed to waitToLearn below.
        HostApplication.runUntil(2000, () -> lastCommand().equals("68 02"));
        assertTrue(Screens.imagesShown(pair.findViewById(R.id.ivWheelLF), 1000).contains(R.drawable.icon_carriage_wheel_cgange_green));
        // The receiver answers the learning at position 2, the one LF requested, with sensor
        // "abc123" at 2.7.
        receiver.waitToLearn(2, "abc123", 2.7, 31);
        HostApplication.runUntil(3000, () -> "2.7".equals(Screens.text(pair, R.id.tyreLF, R.id.tvAirValue)));
        // The order is RF, LF, RR, LR, so "IVII" means only LF shows a pressure.
        assertEquals("IVII", shown(pair));
        // the same sensor learned at another position leaves the first
        pair.findViewById(R.id.tyreRF).performClick();
        HostApplication.runUntil(2000, () -> lastCommand().equals("68 01"));
        receiver.waitToLearn(1, "abc123", 2.8, 31);
        HostApplication.runUntil(3000, () -> "2.8".equals(Screens.text(pair, R.id.tyreRF, R.id.tvAirValue)));
        // "VIII": the sensor now learned at RF no longer shows at LF.
        assertEquals("VIII", shown(pair));

        // no sensor within three minutes: the timeout dialog, whose text leaves; leaving stops the learning
        EventBus.getDefault().register(this);
        pair.findViewById(R.id.tyreRR).performClick();
        HostApplication.runUntil(2000, () -> lastCommand().equals("68 03"));
        // After the learn command, 500 ms of running plus 179 s of idling leaves the screen just
        // short of three minutes, so the next wait of up to 3 s catches the dialog as the time
        // runs out.
        HostApplication.runUntil(500, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        HostApplication.runUntil(3000, () -> Screens.dialog() != null);
        Dialog dialog = Screens.dialog();
        assertEquals(pair.getString(R.string.descri_pair_timeout), Screens.text(dialog.getWindow().getDecorView(), R.id.textVContent));
        Screens.click(dialog, R.id.textVContent);
        assertEquals(1, timeouts);
        assertTrue(pair.isFinishing());
        // Driving the lifecycle to destroy is what sends the bare "68" that stops the learning.
        first.pause().stop().destroy();
        HostApplication.runUntil(1000, () -> lastCommand().equals("68"));
        assertEquals("68", lastCommand());

        // a disconnect cancels the learning: the wheel stops blinking
        PairWithPositionActivity again = Robolectric.buildActivity(PairWithPositionActivity.class, intent).setup().get();
        HostApplication.runUntil(500, null);
        again.findViewById(R.id.tyreLR).performClick();
        HostApplication.runUntil(2000, () -> lastCommand().equals("68 04"));
        assertTrue(Screens.imagesShown(again.findViewById(R.id.ivWheelLR), 1000).contains(R.drawable.icon_carriage_wheel_cgange_green));
        // Detaching acts as the disconnect: after 500 ms, every sample over a full second must be
        // gray only.
        receiver.detach();
        HostApplication.runUntil(500, null);
        assertEquals(Collections.singleton(R.drawable.icon_carriage_wheel_normal_gray), Screens.imagesShown(again.findViewById(R.id.ivWheelLR), 1000));
    }

    /** V (visible) or I for each position's pressure: RF, LF, RR, LR. */
    private static String shown(PairWithPositionActivity pair) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.tyreRF, R.id.tyreLF, R.id.tyreRR, R.id.tyreLR}) {
            shown.append(pair.findViewById(id).findViewById(R.id.tvAirValue).getVisibility() == View.VISIBLE ? "V" : "I");
        }
        return shown.toString();
    }

    private String lastCommand() {
        List<String> commands = receiver.getCommands();
        // Needs at least one command sent, since it reads the last entry of the list.
        return commands.get(commands.size() - 1);
    }
}
