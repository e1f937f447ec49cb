// Stand-in for com.zhy.http.okhttp.OkHttpUtils (okhttputils), which no registry serves: the
// entry point that hands out request builders.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
