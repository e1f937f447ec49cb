/*
 * Checks that picking a language on the language screen saves its index and relaunches the main
 * screen in that language. Each round opens settings and then languages from the current main
 * screen. It picks a row and checks that all three screens finish. It then builds the main screen
 * from the relaunch intent, and that screen becomes the start of the next round.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.activity.LanguageManager;
import mate.steel.com.t620.activity.MainScreenActivity;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void languageIsSavedAndTheMainScreenComesBackInIt() throws Exception {
        receiver = Screens.receiverWithTyres();
        // The first main screen is built directly; later rounds use the relaunched one.
        ActivityController<? extends Activity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        // Vietnamese, English, Simplified Chinese, then follow the system (English here)
        String[] settings = {"C\u00e0i \u0111\u1eb7t", "Settings", "\u8bbe\u7f6e", "Settings"};
        // Row index to pick in each round; picks[i] pairs with settings[i], the settings label
        // expected afterwards.
        int[] picks = {1, 2, 3, 0};
        for (int i = 0; i < picks.length; i++) {
            // Holds main, settings and languages in that order, so index 1 is settings and index 2
            // is languages.
            List<ActivityController<? extends Activity>> screens = new ArrayList<>();
            screens.add(main);
            main.get().findViewById(R.id.btnSetting).performClick();
            screens.add(Screens.next(main.get()));
            screens.get(1).get().findViewById(R.id.textVMultiLanguage).performClick();
            screens.add(Screens.next(screens.get(1).get()));
            Activity languages = screens.get(2).get();
            Screens.item(languages, picks[i]).performClick();

            // The saved index equals the picked row.
            assertEquals(picks[i], LanguageManager.getSavedLanguageIndex());
            for (ActivityController<? extends Activity> screen : screens) {
                assertTrue(screen.get().isFinishing());
                // the system destroys the finished screens before the relaunched one starts
                screen.pause().stop().destroy();
            }
            // The relaunch is started from the language screen, not from the main screen.
            Intent relaunch = shadowOf(languages).getNextStartedActivity();
            assertEquals(MainScreenActivity.class.getName(), relaunch.getComponent().getClassName());
            // Replaces main, so the next round starts from the screen shown in the new language.
            main = Robolectric.buildActivity(MainScreenActivity.class, relaunch).setup();
            // The settings label is read from the decor view of the relaunched screen.
            assertEquals(settings[i], Screens.text(main.get().getWindow().getDecorView(), R.id.textViewSetting));
        }
    }
}
