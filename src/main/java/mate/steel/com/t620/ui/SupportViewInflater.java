package mate.steel.com.t620.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;

/**
 * utilcode's own screen (UtilsTransActivity, which asks for permissions) is an androidx AppCompat
 * activity, while the app's resources hold the support library's AppCompat layouts. Named by that
 * screen's theme, this builds the androidx twin of each support widget those layouts name.
 */
public class SupportViewInflater extends AppCompatViewInflater {
    private static final String SUPPORT_WIDGET = "android.support.v7.widget.";

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        if (!name.startsWith(SUPPORT_WIDGET)) {
            return null;
        }
        try {
            return LayoutInflater.from(context).createView(name.substring(SUPPORT_WIDGET.length()), "androidx.appcompat.widget.", attrs);
        } catch (ClassNotFoundException e) {
            throw new InflateException(name, e);
        }
    }
}
