/*
 * Shows one inflated layout as a system overlay window through a WindowManager shared by all
 * instances. show adds the view only when overlay drawing is allowed and it is not already added,
 * and hide removes it again; the shown flag keeps these two calls paired. moveTo and the drag
 * listener write x and y into the layout params, and updatePosition clamps them to the screen size
 * read once at class load before pushing them to the WindowManager. The static helpers request the
 * overlay permission with request code 999 and recheck it when the result arrives.
 */
package mate.steel.com.t620.overlay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import mate.steel.com.t620.service.MyApplication;

public class FloatingView {

    /**
     * Static initializers run in textual order, so MyApplication.appInstance must already be set
     * when this class is first used; the WindowManager lookup below and the static block depend on
     * it.
     */
    private static Application appContext = MyApplication.appInstance;

    private static WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

    private View view;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Tracks whether the view is currently added, so show never adds it twice and hide never
     * removes a view that was not added.
     */
    private boolean shown;

    /**
     * Screen size is read once in the static block below and used as the drag bounds in
     * updatePosition.
     */
    public static int screenWidth;

    public static int screenHeight;

    static {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * width and height are either pixel sizes or WindowManager.LayoutParams.MATCH_PARENT, as
     * TyreFloatController passes.
     */
    public FloatingView(int resLayout, int width, int height) {
        view = View.inflate(appContext, resLayout, null);
        layoutParams = createLayoutParams(width, height);
    }

    public boolean isShowing() {
        return shown;
    }

    public void setShowing(boolean showing) {
        this.shown = showing;
    }

    public View getView() {
        return view;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Returns false without adding anything when overlay permission is missing or the view is
     * already shown, so a true result means addView ran.
     */
    public boolean show() {
        if (!canDrawOverlays()) {
            return false;
        }
        if (isShowing()) {
            return false;
        }
        windowManager.addView(view, layoutParams);
        setShowing(true);
        return true;
    }

    /**
     * Returns false when the view is not shown; otherwise removes it immediately and clears the
     * flag so show can add it again.
     */
    public boolean hide() {
        if (!isShowing()) {
            return false;
        }
        windowManager.removeViewImmediate(view);
        setShowing(false);
        return true;
    }

    /**
     * Goes through updatePosition, so the target is clamped to the screen; call it only once the
     * view has been added, as TyreFloatController.restoreButton does after show succeeds.
     */
    public void moveTo(int newX, int newY) {
        layoutParams.x = newX;
        layoutParams.y = newY;
        updatePosition();
    }

    /**
     * The caller's listener sees every event first and its return value is ignored; dragging and
     * click detection are then handled here.
     */
    public void setDragListener(View view, final View.OnTouchListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private int downRawX;
            private int downRawY;
            private int lastRawX;
            private int lastRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // notify
                if (listener != null) {
                    listener.onTouch(v, event);
                }
                // check event
                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN keeps the MOVE and UP events of this gesture
                    // coming to this listener.
                    case MotionEvent.ACTION_DOWN:
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();
                        lastRawX = downRawX;
                        lastRawY = downRawY;
                        return true;
                    // lastRawX and lastRawY are set only on ACTION_DOWN, so a release counts as a
                    // click only at the exact press point, even after the finger has moved away
                    // and back.
                    case MotionEvent.ACTION_UP:
                        // click if released exactly where it was pressed
                        if (((int) event.getRawX() == lastRawX) && ((int) event.getRawY() == lastRawY)) {
                            v.performClick();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // downRawX is updated on every MOVE, so this is the step since the
                        // previous event; for example, a previous raw x of 100 and a current one
                        // of 112 adds 12 to layoutParams.x.
                        int movedX = (int) event.getRawX() - downRawX;
                        Log.d("movedX", "movedX=" + movedX);
                        int movedY = (int) event.getRawY() - downRawY;
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();
                        layoutParams.x = layoutParams.x + movedX;
                        layoutParams.y = layoutParams.y + movedY;
                        updatePosition();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Example: with screenWidth 1080 and a view 120 px wide, x = 1000 is pulled back to 960, and a
     * negative x becomes 0; before layout the view size is 0, so only the screen edges bound it.
     */
    public void updatePosition() {
        // check move bounds
        int width = getView().getWidth();
        int height = getView().getHeight();
        if (layoutParams.x + width > screenWidth) {
            layoutParams.x = screenWidth - width;
        }
        if (layoutParams.x < 0) {
            layoutParams.x = 0;
        }
        if (layoutParams.y + height > screenHeight) {
            layoutParams.y = screenHeight - height;
        }
        if (layoutParams.y < 0) {
            layoutParams.y = 0;
        }
        // update view position
        windowManager.updateViewLayout(view, layoutParams);
    }

    // use 'parameter = createLayoutParams(...)' for adjust params before show() method effect
    public static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required on Android O and later; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = width;
        params.height = height;
        return params;
    }

    /**
     * Before Android M no runtime check exists, so this always returns true there.
     */
    public static boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(appContext);
        } else {
            return true;
        }
    }

    /**
     * Does nothing below Android M; the request code 999 must match the check in
     * handleOverlayPermissionResult.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 999);
        }
    }

    /**
     * Returns true only when the request code is 999 and, on Android M or later, the permission is
     * granted at the moment of this call; resultCode and data are not read.
     */
    public static boolean handleOverlayPermissionResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999) { // same code from requestOverlayPermission
            // check again, ignore resultCode
            Context context = appContext.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                return true;
            }
        }
        return false;
    }
}
