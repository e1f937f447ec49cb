package mate.steel.com.t620;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.core.SpUtils;
import stubs.ApiServer;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests read off the screens, and the usual start: a receiver with four tyres plugged in,
 * the main screen launched and run until it shows them.
 */
public class Screens {
    public static TpmsReceiver receiverWithTyres() {
        TpmsReceiver receiver = new TpmsReceiver();
        receiver.setTyre(1, "100001", 2.4, 25, 0);
        receiver.setTyre(2, "100002", 2.4, 26, 0);
        receiver.setTyre(3, "100003", 2.5, 27, 0);
        receiver.setTyre(4, "100004", 2.5, 28, 0);
        receiver.attach();
        return receiver;
    }

    /** The API server stand-in, set up with this build's word key (ParamsBuilder), and the app pointed at it. */
    public static ApiServer apiServer() throws java.io.IOException {
        ApiServer server = new ApiServer(SpUtils.isDebugMode() ? "PLACEHOLDER_KEY1" : "PLACEHOLDER_KEY2");
        SpUtils.putString(SpUtils.PER_KEY_BASE_URL, server.baseUrl());
        return server;
    }

    /** Also runs past the screen's own connection check, 1.1 s after it opens. */
    public static MainScreenActivity startMain() throws Exception {
        long opened = SystemClock.uptimeMillis();
        final MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        HostApplication.runUntil(5000, () -> !"_ _".equals(text(main, R.id.tyreRF, R.id.tvAirValue)));
        HostApplication.runUntil(opened + 1500 - SystemClock.uptimeMillis(), null);
        return main;
    }

    /** Builds and shows the screen the activity asked to start last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Item i of a list screen's options (units, stay time, language), dividers between them. */
    public static View item(Activity screen, int index) {
        return ((ViewGroup) screen.findViewById(R.id.linearL)).getChildAt(2 * index);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(android.app.Activity activity, int tyreId, int id) {
        return text(activity.findViewById(tyreId), id);
    }

    public static String title(android.app.Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.textViewTitle);
    }

    /** The images a view shows while the head unit runs that long, sampled every 100 ms. */
    public static Set<Integer> imagesShown(ImageView view, long millis) throws Exception {
        Set<Integer> shown = new HashSet<>();
        for (long t = 0; t < millis; t += 100) {
            HostApplication.runUntil(100, null);
            shown.add(shadowOf(view.getDrawable()).getCreatedFromResId());
        }
        return shown;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The text of the latest toast, whether plain or in utilcode's own view. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String plain = ShadowToast.getTextOfLatestToast();
        return plain != null ? plain : firstText(toast.getView());
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
