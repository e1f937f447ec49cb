package mate.steel.com.t620.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Alternates an ImageView between a first and a second drawable, 500 ms each, on the main thread.
 * After blinkCount blinks (first then second) the end image is shown and the animation stops. A
 * negative blinkCount blinks until stop().
 */
public class LowPowerAnimator implements TyreAnimation {
    private static final int STEP_MILLIS = 500;

    private WeakReference<ImageView> imageRef;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int firstRes;
    private int secondRes;
    private int blinkCount;
    private int endRes;
    private int steps;

    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // One blink is two steps: even steps show the first image, odd steps the second.
            if (blinkCount >= 0 && steps >= blinkCount * 2) {
                setImage(endRes);
                return;
            }
            // Once the view is collected, the loop ends here.
            if (setImage(steps % 2 == 0 ? firstRes : secondRes)) {
                steps++;
                handler.postDelayed(this, STEP_MILLIS);
            }
        }
    };

    public LowPowerAnimator(ImageView view, int firstRes, int secondRes, int blinkCount, int endRes) {
        imageRef = new WeakReference<>(view);
        this.firstRes = firstRes;
        this.secondRes = secondRes;
        this.blinkCount = blinkCount;
        this.endRes = endRes;
    }

    /**
     * Takes effect at the next step, or at the next start().
     */
    public void setImages(int firstRes, int secondRes) {
        this.firstRes = firstRes;
        this.secondRes = secondRes;
    }

    public void setEndImage(int endRes) {
        this.endRes = endRes;
    }

    public void setBlinkCount(int blinkCount) {
        this.blinkCount = blinkCount;
    }

    private boolean setImage(int res) {
        ImageView view = imageRef.get();
        if (view == null) {
            return false;
        }
        view.setImageResource(res);
        return true;
    }

    @Override
    public void start() {
        // Drops any pending step, so a restart never doubles the loop, then shows the first image.
        handler.removeCallbacksAndMessages(null);
        steps = 0;
        stepRunnable.run();
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
