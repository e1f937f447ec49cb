/*
 * Reads a JSON envelope with type, status, errorCode, msg, data and return fields and reports the
 * outcome to a ResultCallback, mostly by posting to the UI thread. When status is "True", the
 * subclass's getBody supplies the body, which is JSON-unescaped and parsed into data before
 * onSuccess. When status is "False", some error codes cause side effects before onFailure is
 * called. Transport errors set a message, may show a toast, and reach the callback through
 * execute. The callback must be set before the response arrives for any of these to be delivered.
 */
package mate.steel.com.t620.network.request;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.net.UnknownHostException;

import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.api.AppInfoRequester;
import mate.steel.com.t620.network.Parser;
import mate.steel.com.t620.network.ResponseListener;
import mate.steel.com.t620.network.UrlEscape;
import mate.steel.com.t620.http.bean.UserInfoBean;

public abstract class ResponseHandler<T> implements ResponseListener {
    protected String responseBody;
    protected T data;
    @SerializedName("return")
    private String returnValue;
    /**
     * 是否显示toast
     */
    private boolean showError = true;

    private String type;

    protected String errorMessage;
    private String status;
    private String errorCode;
    protected Object message;
    protected Object rawData;
    protected ResultCallback<T> callback;
    protected Parser<T> parser;
    private int errorStatusCode;
    private Exception exception;

    @Override
    public void onError(Exception e, int errorStatusCode) {
        // An unknown host gets a fixed Chinese message asking the user to check the network; any
        // other exception supplies its own message, which may be null.
        if (e instanceof UnknownHostException) {
            errorMessage = "网络链接失败，请检查网络后重试";
        } else {
            errorMessage = e.getMessage();
        }
        if (showError) {
            SpUtils.showToast(errorMessage);
        }
        LogUtils.d("type=" + type + "-------onError------------>" + e.getMessage());
        this.exception = e;
        this.errorStatusCode = errorStatusCode;
        // The callback is read when the posted task runs, not when the error happens.
        SpUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.execute(ResponseHandler.this);
                }
            }
        });
    }

    @Override
    public void onResponse(String data, int errorStatusCode) {
        responseBody = data;
        LogUtils.d("response------------>" + data);
        handleResponse(data);

    }

    protected void handleResponse(String data) {
        // Each field is found by parsing the whole text again; the text must be a JSON object or
        // getAsJsonObject throws out of onResponse, and a missing field comes back as null.
        type = parseField(data, "type", String.class);
        LogUtils.d("type=" + type);
        status = parseField(data, "status", String.class);
        errorCode = parseField(data, "errorCode", String.class);
        message = parseField(data, "msg", Object.class);
        rawData = parseField(data, "data", Object.class);
        returnValue = parseField(data, "return", String.class);
        // Status must match "True" or "False" exactly; any other or missing value calls no
        // callback.
        if (TextUtils.equals(status, "True")) {
            // Parsing happens on the calling thread before the post, so data is already set when
            // onSuccess receives the handler.
            parseData();
            showSuccessToast();
            SpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(ResponseHandler.this);
                    }
                }
            });
        } else if (TextUtils.equals(status, "False")) {
            errorMessage = (String) message;
            showFailure();
            // Codes 9001 and 9002 replace the stored user info with an empty bean before failure
            // is reported.
            if (TextUtils.equals("9001", errorCode) || TextUtils.equals("9002", errorCode)) {
                AppSettings.setUserInfo(new UserInfoBean());
                SpUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(ResponseHandler.this);
                        }
                    }
                });
            } else if (TextUtils.equals(errorCode, "107")) {
                // Code 107 first requests a time sync and reports failure only when that call's
                // result comes back, calling onFailure inside onResult without posting it.
                AppInfoRequester.syncTime(new mate.steel.com.t620.usb.ResultCallback<PlainResponseHandler<String>>() {
                    @Override
                    public void onResult(PlainResponseHandler<String> result) {
                        if (callback != null) {
                            callback.onFailure(ResponseHandler.this);
                        }
                    }
                });
            } else {
                SpUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(ResponseHandler.this);
                        }
                    }
                });
            }
        }
    }

    protected void parseData() {
        String unescapeBody = UrlEscape.unescapeJsonValue(getBody());
        LogUtils.d("type=" + type + "data------------>" + unescapeBody);
        data = parser.parse(unescapeBody);
        afterParse();
    }

    protected void afterParse() {

    }

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    public T getData() {
        return data;
    }

    public boolean isFailure() {
        return TextUtils.equals(status, "False");
    }

    public boolean isSuccess() {
        return TextUtils.equals(status, "True");
    }

    /**
     * Example: for {"status":"True","data":{"a":1}}, field "status" with String gives "True", and
     * "data" with Object gives a Gson map; a missing field gives null.
     */
    public static <T> T parseField(String data, String field, Class<T> type) {
        JsonObject json = new JsonParser().parse(data).getAsJsonObject();
        JsonElement element = json.get(field);
        return new Gson().fromJson(element, type);
    }

    /**
     * A toast is shown only when status is "False".
     */
    public void showFailure() {
        if (showError && isFailure()) {
            SpUtils.showToast(errorMessage);
        }
    }

    protected abstract String getBody();

    private void showSuccessToast() {
        if (showError) {
            try {
                // The cast fails when msg is not a string, and the catch keeps that from stopping
                // success handling.
                SpUtils.showToast((String) message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
