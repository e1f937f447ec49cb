/*
 * Base for dialogs that inflate a layout chosen by a subclass and then size and place their window
 * through overridable getters. During onCreate the layout is inflated, passed to bindViews and set
 * as the content. Gravity, horizontal margin, width and height are then written into the window
 * attributes; the defaults are wrap-content with no margin. Touches that reach the dialog itself
 * close the soft keyboard.
 */
package mate.steel.com.t620.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import mate.steel.com.t620.R;

public abstract class BaseDialog extends Dialog {
    private Context context;
    protected View contentView;
    /**
     * 键盘管理者
     */
    InputMethodManager inputMethodManager;

    public BaseDialog(Context context) {
        super(context, R.style.ThemeBaseDialog);
        this.context = context;
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
    }

    /**
     * 设置窗口级属性
     */
    protected void setupWindow() {
        // All getters are read here, once, during onCreate. Any state a subclass uses in them must
        // be set before the dialog is first shown, because later changes do not resize the window.
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        // Views are bound on the inflated tree before setContentView runs.
        bindViews(contentView);
        setContentView(contentView);
        Window window = getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.horizontalMargin = getHorizontalMargin();
        window.setGravity(getGravity());
        param.width = getDialogWidth();
        param.height = getDialogHeight();
        window.setAttributes(param);
    }

    protected abstract void bindViews(View view);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 如果点击屏幕触摸，点击外面我们要隐藏键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * @return 横向外边框
     */
    protected float getHorizontalMargin() {
        return 0;
    }

    protected abstract int getGravity();

    protected int getDialogWidth() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    protected int getDialogHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public abstract int getLayoutId();

}
