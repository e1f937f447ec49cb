package mate.steel.com.t620.ui;

/**
 * A wheel image animation. Instances are kept in the image's swtichAnimat tag, see
 * AnimationHelper.
 */
public interface TyreAnimation {
    void start();

    void stop();
}
