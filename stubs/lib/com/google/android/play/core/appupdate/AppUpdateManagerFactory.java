// Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory (Play Core),
// which no registry serves: hands out the one AppUpdateManager of the process.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    private static final AppUpdateManager INSTANCE = new AppUpdateManager();

    // Always the same instance, so a test reaches the manager the app uses.
    public static AppUpdateManager create(Context context) {
        return INSTANCE;
    }
}
