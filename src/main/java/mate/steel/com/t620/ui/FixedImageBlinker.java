package mate.steel.com.t620.ui;

import android.widget.ImageView;

/**
 * firstRes is passed twice: as the first image and as the last argument.
 */
public class FixedImageBlinker extends LowPowerAnimator {
    public FixedImageBlinker(ImageView view, int firstRes, int secondRes) {
        super(view, firstRes, secondRes, -1, firstRes);
    }
}
