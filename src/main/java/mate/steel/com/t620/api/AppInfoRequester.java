/*
 * Gets the server time and stores its offset from the local clock, then builds and sends a signed
 * request that uploads app and device details. uploadAppInfo calls requestAppInfo, which first
 * runs syncTime. Only in the time request's callback does it read the current timestamp and build
 * the upload request and its response handler. The pair goes back to uploadAppInfo, which hands
 * both to SpUtils.sendRequest with the caller's callback. The upload handler's afterParse stores
 * the parsed AppBaseInfoBean in AppSettings.
 */
package mate.steel.com.t620.api;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;

import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.network.GsonParser;
import mate.steel.com.t620.network.request.AesResponseHandler;
import mate.steel.com.t620.network.request.BaseRequest;
import mate.steel.com.t620.network.request.ParamsBuilder;
import mate.steel.com.t620.network.request.PlainResponseHandler;
import mate.steel.com.t620.network.request.SignBuilder;
import mate.steel.com.t620.model.Pair;
import mate.steel.com.t620.usb.ResultCallback;

public class AppInfoRequester {
    /**
     * 同步时间
     */
    public static void syncTime(ResultCallback<PlainResponseHandler<String>> callback) {
        // The handler is made before sending so that afterParse can record the offset once the
        // body is parsed.
        PlainResponseHandler<String> response = newTimeCallback();
        SpUtils.sendRequest(newTimeRequest(), response, callback);
    }

    /**
     * 创建获取服务器时间的请求
     */
    private static BaseRequest newTimeRequest() {
        // The request is identified only by the code passed to the constructor; it adds no sign or
        // word params and has an empty word.
        return new BaseRequest("10") {
            @Override
            protected void addSignParams(SignBuilder signBuilder) {

            }

            @Override
            protected void addWordParams(SignBuilder signBuilder, ParamsBuilder paramsBuilder) {

            }

            @Override
            protected String getWord() {
                return "";
            }
        };
    }

    /**
     * <pre>
     * 创建获取服务器时间信息的回调
     * </pre>
     *
     * @return PlainResponseHandler<String>
     */
    private static PlainResponseHandler<String> newTimeCallback() {
        return new PlainResponseHandler<String>(GsonParser.of(String.class)) {
            @Override
            protected void afterParse() {
                // Stores server millis minus local millis: a server value of 1000500 with a local
                // clock of 1000000 gives 500. Long.parseLong throws NumberFormatException if the
                // data is null or not a decimal number.
                AppSettings.setDifferenceTimestamp(Long.parseLong(this.getData()) - System.currentTimeMillis());
            }
        };
    }

    /**
     * <pre>
     * 执行上传app信息的请求
     * </pre>
     *
     * @param callback {@link ResultCallback<AesResponseHandler>}
     */
    public static void uploadAppInfo(final ResultCallback<AesResponseHandler> callback) {
        AppInfoRequester.requestAppInfo(new ResultCallback<Pair<BaseRequest, AesResponseHandler<AppBaseInfoBean>>>() {
            @Override
            public void onResult(Pair<BaseRequest, AesResponseHandler<AppBaseInfoBean>> result) {
                // Sending happens here rather than in requestAppInfo, so the caller's callback
                // receives the upload result.
                SpUtils.sendRequest(result.getFirst(), result.getSecond(), callback);
            }
        });
    }

    /**
     * <pre>
     * 申请一个上传设备各信息的请求，并在回到中保存app基本信息
     * </pre>
     *
     * @param callback {@link ResultCallback<Pair<BaseRequest, AesResponseHandler<AppBaseInfoBean>>>}
     */
    private static void requestAppInfo(final ResultCallback<Pair<BaseRequest, AesResponseHandler<AppBaseInfoBean>>> callback) {
        syncTime(new ResultCallback<PlainResponseHandler<String>>() {
            @Override
            public void onResult(PlainResponseHandler<String> timeResponse) {
                // The timestamp is read once, after the time request has returned, and held in a
                // final local, so the sign string and the tp param use the same value.
                final String timestamp = AppSettings.getCurrentTimestamp();
                final BaseRequest request = new BaseRequest("15") {
                    @Override
                    protected void addSignParams(SignBuilder signBuilder) {
                        // The sign input is the fixed literal followed by the captured timestamp.
                        signBuilder.append("14201")
                                .append(timestamp);
                    }

                    @Override
                    protected void addWordParams(SignBuilder signBuilder, ParamsBuilder paramsBuilder) {
                        // The result of signBuilder.sign() becomes the check key, next to system
                        // type, timestamp, IMEI, app version, SDK version name and the saved
                        // device serial.
                        paramsBuilder.putCheckKey(signBuilder.sign())
                                .putSystemType()
                                .putTp(timestamp)
                                .putImei()
                                .put("appversion", AppUtils.getAppVersionName())
                                .put("systemversion", DeviceUtils.getSDKVersionName())
                                .put("devsn", DeviceManager.loadSavedDeviceSn());
                    }
                };
                // The handler takes request.getSignature(), so the request has to exist before the
                // handler is built.
                AesResponseHandler<AppBaseInfoBean> response = new AesResponseHandler<AppBaseInfoBean>(request.getSignature(),
                        GsonParser.of(AppBaseInfoBean.class)) {
                    @Override
                    protected void afterParse() {
                        AppSettings.setAppBaseInfo(this.getData());
                    }
                };
                // Returns request and handler as a pair instead of sending them, which leaves
                // sending to the caller.
                callback.onResult(new Pair<>(request, response));
            }
        });
    }

}
