/*
 * Collects the word fields of a request and escapes quotes and backslashes in each value as it is
 * stored. buildWord serialises the map to JSON, encrypts it with AES using a key chosen by debug
 * mode, and URL-escapes the Base64 result. Helper methods add the device ID, the system type, a
 * check key and a timestamp.
 */
package mate.steel.com.t620.network.request;

import android.annotation.SuppressLint;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.util.HashMap;
import java.util.Map;

import mate.steel.com.t620.core.JsonHelper;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.core.device.DeviceUtils;
import mate.steel.com.t620.network.AesCipher;
import mate.steel.com.t620.network.UrlEscape;

public class ParamsBuilder {
    Map<String, String> params = new HashMap<>();

    /**
     * The value is escaped when stored, so buildWord serialises it as it is; repeating a key
     * replaces the earlier value.
     */
    public ParamsBuilder put(String key, String value) {
        params.put(key, UrlEscape.escapeJsonValue(value));
        return this;
    }

    public ParamsBuilder putImei() {
        put("IMEI", getImei());
        return this;
    }

    public ParamsBuilder putSystemType() {
        put("systemtype", "Android");
        return this;
    }

    /**
     * 匹配验证串
     */
    public ParamsBuilder putCheckKey(String checkKey) {
        put("CheckKey", checkKey);
        return this;
    }

    public ParamsBuilder putTp(String timestamp) {
        put("Tp", timestamp);
        return this;
    }

    /**
     * If encryption fails, encrypt returns null and escapeUrl passes that null through as the
     * word.
     */
    public String buildWord() {
        String json = JsonHelper.toJson(params);
        // only the keys are logged, the values may hold credentials
        LogUtils.d("word------------------------>" + params.keySet());
        // The same string serves as key and IV, so it must be 16, 24 or 32 bytes long.
        String word = AesCipher.encrypt(json, getKey());
        return UrlEscape.escapeUrl(word);
    }

    /**
     * The key is chosen on each call, so a change of debug mode applies to the next word built.
     */
    protected String getKey() {
        if (SpUtils.isDebugMode()) {
            return "PLACEHOLDER_KEY1";
        } else {
            return "PLACEHOLDER_KEY2";
        }
    }

    /**
     * 获取IMEI
     */
    @SuppressLint("HardwareIds")
    public static String getImei() {
        return DeviceUtils.getImei(Utils.getApp());
    }
}
