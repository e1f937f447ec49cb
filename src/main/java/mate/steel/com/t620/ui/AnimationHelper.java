package mate.steel.com.t620.ui;

import android.widget.ImageView;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.view.CarViewBean;

/**
 * Keeps one TyreAnimation per wheel image, stored in the image's swtichAnimat tag. Every method
 * accepts a null view and then does nothing.
 */
public class AnimationHelper {

    public static TyreAnimation getAnimation(ImageView view) {
        if (view == null) {
            return null;
        }
        Object tag = view.getTag(R.id.swtichAnimat);
        return tag instanceof TyreAnimation ? (TyreAnimation) tag : null;
    }

    /**
     * Stops the stored animation but keeps it in the tag, so it can be reused.
     */
    public static void stopAnimation(ImageView view) {
        TyreAnimation animation = getAnimation(view);
        if (animation != null) {
            animation.stop();
        }
    }

    /**
     * Stops the stored animation and drops it from the tag.
     */
    public static void clearAnimation(ImageView view) {
        stopAnimation(view);
        if (view != null) {
            view.setTag(R.id.swtichAnimat, null);
        }
    }

    /**
     * Blinks the view between two images until stopped. A stored blinker is reused with the new
     * images; any other stored animation is stopped and replaced.
     */
    public static void startAnimation(ImageView view, int firstRes, int secondRes) {
        if (view == null) {
            return;
        }
        TyreAnimation animation = getAnimation(view);
        if (animation instanceof FixedImageBlinker) {
            ((FixedImageBlinker) animation).setImages(firstRes, secondRes);
        } else {
            if (animation != null) {
                animation.stop();
            }
            animation = new FixedImageBlinker(view, firstRes, secondRes);
            view.setTag(R.id.swtichAnimat, animation);
        }
        animation.start();
    }

    /**
     * Stops and drops the animations of all wheels of the car view.
     */
    public static void releaseCarView(CarViewBean carView) {
        if (carView == null || carView.tyreImageViews == null) {
            return;
        }
        for (ImageView view : carView.tyreImageViews.values()) {
            clearAnimation(view);
        }
    }
}
