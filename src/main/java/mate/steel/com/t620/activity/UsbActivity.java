/*
 * Finishes in onCreate, and while being destroyed starts HandlerService with a handshake request.
 * Within two minutes of boot (elapsed time under 120000 ms), the start is posted two seconds
 * later, with afterOpenMainScreen true. Otherwise it starts at once, with afterOpenMainScreen true
 * only when the floating window setting is off. launchMainScreen opens the main screen in a new
 * task, tagged with the USB-attached action.
 */
package mate.steel.com.t620.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.service.HandlerService;

public class UsbActivity extends AppCompatActivity {

    private Handler handler = new Handler();
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            startHandshakeService(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a still-queued start, so that each destroy leaves at most one delayed start
        // pending.
        handler.removeCallbacks(reconnectRunnable);

        // Shortly after boot the handshake is delayed
        if (SystemClock.elapsedRealtime() < 2 * 60 * 1000) {
            handler.postDelayed(reconnectRunnable, 2000);
        } else {
            startHandshakeService(!AppSettings.isFloatingWindowOpen());
        }
    }

    public static void launchMainScreen(Context context) {
        Intent intent = new Intent(context, MainScreenActivity.class);
        intent.putExtra("ExtraInfo", UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // FLAG_ACTIVITY_NEW_TASK lets the caller pass a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private void startHandshakeService(boolean afterOpenMainScreen) {
        Intent intent = new Intent(this, HandlerService.class);
        intent.putExtra("doHandShake", true);
        intent.putExtra("afterOpenMainScreen", afterOpenMainScreen);

        startService(intent);
    }
}
