package mate.steel.com.t620.network;

import android.text.TextUtils;

import com.zhy.http.okhttp.a.a;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiParams {
    Map<String, String> params = new HashMap<>();

    public a getRequest() {
        return request;
    }

    private a request;

    public abstract String getUrl();

    public ApiParams addParam(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        params.put(key, value);
        return this;
    }

    public ApiParams build() {
        com.zhy.http.okhttp.a.b builder = com.zhy.http.okhttp.a_2.d();
        for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
            String value = stringStringEntry.getValue();
            builder.a(stringStringEntry.getKey(), value);
        }
        this.request = builder;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
