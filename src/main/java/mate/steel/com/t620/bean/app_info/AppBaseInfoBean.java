/*
 * Holds the app version and download details that Gson fills from JSON, with each SerializedName
 * mapping a snake_case key onto a camelCase field.
 */
package mate.steel.com.t620.bean.app_info;

import com.google.gson.annotations.SerializedName;

public class AppBaseInfoBean {

    @SerializedName("android_app_md5")
    private String androidAppMd5;
    /**
     * Filled from the JSON key "appurl" even though the getter and setter name it the Android app
     * URL.
     */
    @SerializedName("appurl")
    private String androidAppurl;
    /**
     * Has no SerializedName, so Gson matches the JSON key "appversion_ios" by the field name
     * itself.
     */
    private String appversion_ios;
    @SerializedName("appversion_android")
    private String appversionAndroid;
    /**
     * Kept as a string, so any comparison of upgrade types is left to callers.
     */
    @SerializedName("appversion_upgrade_type")
    private String appversionUpgradeType;

    public String getAppversionAndroid() {
        return appversionAndroid;
    }

    public void setAppversionAndroid(String appversion) {
        this.appversionAndroid = appversion;
    }

    public String getAppversion_ios() {
        return appversion_ios;
    }

    public void setAppversion_ios(String appversion_ios) {
        this.appversion_ios = appversion_ios;
    }

    public String getAndroidAppurl() {
        return androidAppurl;
    }

    public void setAndroidAppurl(String apkUrl) {
        this.androidAppurl = apkUrl;
    }

    public String getAndroidAppMd5() {
        return androidAppMd5;
    }

    public void setAndroidAppMd5(String md5) {
        this.androidAppMd5 = md5;
    }

    public String getAppversionUpgradeType() {
        return appversionUpgradeType;
    }

    public void setAppversionUpgradeType(String appversionUpgradeType) {
        this.appversionUpgradeType = appversionUpgradeType;
    }
}
