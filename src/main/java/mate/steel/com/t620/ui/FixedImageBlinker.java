package mate.steel.com.t620.ui;

import android.widget.ImageView;

/**
 * grayRes is passed twice: as the first image and as the last argument.
 */
public class FixedImageBlinker extends LowPowerAnimator {
    public FixedImageBlinker(ImageView view, int grayRes, int redRes) {
        super(view, grayRes, redRes, -1, grayRes);
    }
}
