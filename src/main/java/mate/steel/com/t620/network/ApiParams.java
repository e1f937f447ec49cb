/*
 * Holds the form fields of one request and turns them into a POST form builder from the OkHttp
 * wrapper library, with each subclass supplying its target URL. Fields are added through addParam,
 * and getRequest stays null until build has run.
 */
package mate.steel.com.t620.network;

import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiParams {
    Map<String, String> params = new HashMap<>();

    public OkHttpRequestBuilder getRequest() {
        return request;
    }

    private OkHttpRequestBuilder request;

    public abstract String getUrl();

    public ApiParams addParam(String key, String value) {
        // Null and empty values are stored as "" so that every added key still reaches the form;
        // repeating a key replaces its earlier value.
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        params.put(key, value);
        return this;
    }

    /**
     * Each call starts a fresh builder from the current fields and replaces any earlier one.
     */
    public ApiParams build() {
        PostFormBuilder builder = OkHttpUtils.post();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addParams(entry.getKey(), entry.getValue());
        }
        this.request = builder;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
