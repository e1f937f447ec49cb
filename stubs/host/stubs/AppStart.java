// Starts the app as a head unit starts it, under Robolectric (the host here): MyApplication from the
// manifest, then the launcher intent to MainScreenActivity, with the TPMS receiver stand-in plugged
// in holding the tyres given on the command line, and prints what the main screen then shows.
//   mvn -q test -Dtest=AppStart -Dtyres="RF=2.4/25,LF=1.6/26,RR=2.5/30"
// (position=bar/degrees C; RF right front, LF left front, RR right rear, LR left rear; a position
// left out has no tyre). It does the host's part only; not a defect.
package stubs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.MainScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final List<String> POSITIONS = Arrays.asList("RF", "LF", "RR", "LR");
    private static final int[] VIEW_IDS = {R.id.tyreRF, R.id.tyreLF, R.id.tyreRR, R.id.tyreLR};

    @Test
    public void start() throws Exception {
        // the app's own console logging is kept out of the report
        PrintStream console = System.out;
        PrintStream appLog = new PrintStream(new ByteArrayOutputStream());
        System.setOut(appLog);
        System.setErr(appLog);
        TpmsReceiver receiver = new TpmsReceiver();
        String tyres = System.getProperty("tyres", "");
        for (String tyre : tyres.split(",")) {
            if (tyre.trim().isEmpty()) {
                continue;
            }
            String[] parts = tyre.trim().split("[=/]");
            int position = POSITIONS.indexOf(parts[0].toUpperCase()) + 1;
            double bar = Double.parseDouble(parts[1]);
            int celsius = Integer.parseInt(parts[2]);
            receiver.setTyre(position, String.format("%06x", 0x100000 * position + 1), bar, celsius,
                    receiver.stateFor(bar, celsius));
        }
        receiver.attach();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class, launcher).setup().get();
        HostApplication.runUntil(3000, null);
        System.setOut(console);

        for (int i = 0; i < VIEW_IDS.length; i++) {
            View tyre = screen.findViewById(VIEW_IDS[i]);
            System.out.println(POSITIONS.get(i) + ": " + text(tyre, R.id.tvAirValue) + " " + text(tyre, R.id.tvAirUnit)
                    + "  " + text(tyre, R.id.tvTpValue) + " " + text(tyre, R.id.tvTpUnit));
        }
        System.out.println("title: " + text(screen.getWindow().getDecorView(), R.id.textViewTitle).trim());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("disconnect dialog: " + (dialog != null && dialog.isShowing() ? "up" : "not up"));
        receiver.detach();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
