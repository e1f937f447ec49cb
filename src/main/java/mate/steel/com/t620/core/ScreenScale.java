/*
 * Sizes layouts against a reference screen of 1024x600 in landscape and 768x1024 in portrait. Each
 * reference dimension is passed to DimensionScale.scale with a factor that compares the reference
 * size with the real screen size.
 */
package mate.steel.com.t620.core;

import com.blankj.utilcode.util.ScreenUtils;

public class ScreenScale {
    public static boolean isLandscape() {
        return ScreenUtils.isLandscape();
    }

    public static int getScaledWidth() {
        //横屏给出寬度比例参考值为600，竖屏为1024
        return (int) DimensionScale.scale(isLandscape() ? 600 : 1024,
                getScaleFactor(), 1);
    }

    public static int getScaledHeight() {
        //横屏给出高度比例参考值为1024，竖屏为768
        return (int) DimensionScale.scale(isLandscape() ? 1024 : 768,
                getScaleFactor(), 1);
    }

    private static float getScaleFactor() {// 实际尺寸比例与参考尺寸差异
        int w = ScreenUtils.getScreenWidth();
        int h = ScreenUtils.getScreenHeight();
        // Long sides are compared with long sides and short with short, whatever the orientation.
        // For example, landscape gives std_w 1024 and std_h 600, portrait gives 1024 and 768, and
        // the larger of the two rates is returned.
        int real_w = Math.max(w, h);
        int real_h = Math.min(w, h);
        int std_a = isLandscape() ? 1024 : 768;
        int std_b = isLandscape() ? 600 : 1024;
        int std_w = Math.max(std_a, std_b);
        int std_h = Math.min(std_a, std_b);
        float rate_w = (float) DimensionScale.scale(std_w, real_w, 1);
        float rate_h = (float) DimensionScale.scale(std_h, real_h, 1);
        return rate_w > rate_h ? rate_w : rate_h;
    }
}
