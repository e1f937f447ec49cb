/*
 * Fixes the dialog gravity to the screen center; layout, views and size stay abstract or
 * inherited.
 */
package mate.steel.com.t620.ui.dialog;

import android.content.Context;
import android.view.Gravity;

public abstract class CenterDialog extends BaseDialog {
    public CenterDialog(Context context) {
        super(context);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }
}
