package mate.steel.com.t620.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import mate.steel.com.t620.network.ApiParams;
import mate.steel.com.t620.network.request.ResponseHandler;
import mate.steel.com.t620.usb.ResultCallback;
import okhttp3.Call;

/**
 * The app's preferences, kept in the same "preference" file as the units (DeviceManager).
 */
public class SpUtils {
    private static final String PREFERENCE_NAME = "preference";
    /**
     * The app API's base URL (ending in "/"); a run or test points it at its own server.
     */
    public static final String PER_KEY_BASE_URL = "PER_KEY_BASE_URL";
    private static final String DEFAULT_BASE_URL = "https://api.t620.example/";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static SPUtils preferences() {
        return SPUtils.getInstance(PREFERENCE_NAME);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().put(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static long get(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void put(String key, String value) {
        preferences().put(key, value);
    }

    public static void put(String key, boolean value) {
        preferences().put(key, value);
    }

    public static void put(String key, long value) {
        preferences().put(key, value);
    }

    public static String getBaseUrl() {
        return getString(PER_KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public static boolean isDebugMode() {
        return AppUtils.isAppDebug();
    }

    public static void showToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            ToastUtils.showShort(message);
        }
    }

    /**
     * Runs the task now when called on the main thread, else posts it to the main looper.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    /**
     * Posts the request's form to its URL. The body (or the failure) goes to the handler, which
     * parses it; the handler's outcome, success or failure, then reaches the callback (on the main
     * thread) with the handler itself as the result; a failure with errorCode 107 reaches it once
     * the time is synced again.
     */
    public static <H extends ResponseHandler<?>> void sendRequest(ApiParams params, final H handler,
                                                                  final ResultCallback<? super H> callback) {
        routeOutcome((ResponseHandler<?>) handler, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(handler);
                }
            }
        });
        RequestCall call = params.build().getRequest().url(params.getUrl()).build();
        call.execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                handler.onError(e, id);
            }

            @Override
            public void onResponse(String response, int id) {
                handler.onResponse(response, id);
            }
        });
    }

    private static <T> void routeOutcome(ResponseHandler<T> handler, final Runnable outcome) {
        handler.setCallback(new mate.steel.com.t620.network.request.ResultCallback<T>() {
            @Override
            public void onFailure(ResponseHandler<T> responseHandler) {
                outcome.run();
            }

            @Override
            public void onSuccess(ResponseHandler<T> responseHandler) {
                outcome.run();
            }
        });
    }
}
