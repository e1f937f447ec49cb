/*
 * Converts between objects and JSON by passing each call straight to GsonUtils; the Type overload
 * serializes using the declared type given.
 */
package mate.steel.com.t620.core;

import com.blankj.utilcode.util.GsonUtils;

import java.lang.reflect.Type;

public class JsonHelper {
    public static String toJson(Object object) {
        return GsonUtils.toJson(object);
    }

    public static String toJson(Object object, Type type) {
        return GsonUtils.toJson(object, type);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GsonUtils.fromJson(json, type);
    }
}
