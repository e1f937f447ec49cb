/*
 * Blinks an ImageView between two drawables on the main thread. The gray image shows for 3500 ms,
 * then the red one for 500 ms, and the cycle repeats until stop is called. The two runnables post
 * each other through one main-looper Handler. The view is held weakly, so the loop ends by itself
 * once the view is gone.
 */
package mate.steel.com.t620.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import mate.steel.com.t620.R;

public class ImageBlinker implements TyreAnimation {

    private WeakReference<ImageView> imageRef;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    private final int grayRes;
    private final int redRes;


    private Runnable grayRunnable = new Runnable() {
        @Override
        public void run() {
            // setImage returns false once the view has been collected, and then nothing is posted,
            // which ends the loop. Clearing the handler before each post keeps at most one step
            // pending.
            if (setImage(grayRes)) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(redRunnable, 3500);
            }
        }
    };

    private Runnable redRunnable = new Runnable() {
        @Override
        public void run() {
            if (setImage(redRes)) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(grayRunnable, 500);
            }
        }
    };

    public ImageBlinker(ImageView image) {
        imageRef = new WeakReference<>(image);
        this.grayRes = R.drawable.icon_carriage_wheel_normal_gray;
        this.redRes = R.drawable.icon_carriage_wheel_aram_red;
    }

    public ImageBlinker(ImageView image, int grayRes, int redRes) {
        imageRef = new WeakReference<>(image);
        this.grayRes = grayRes;
        this.redRes = redRes;
    }

    private boolean setImage(int res) {
        if (imageRef == null || imageRef.get() == null)
            return false;
        imageRef.get().setImageResource(res);
        return true;
    }

    @Override
    public void start() {
        running = true;
        handler.removeCallbacksAndMessages(null);
        // The first step runs on the calling thread, so the gray image is set at once and red
        // follows 3500 ms later.
        grayRunnable.run();
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }
}
