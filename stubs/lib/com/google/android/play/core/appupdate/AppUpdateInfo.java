// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo (Play Core), which no
// registry serves: what AppUpdateManager knows about an update.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;
    private final boolean flexibleAllowed;

    AppUpdateInfo(int updateAvailability, int installStatus, boolean flexibleAllowed) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.flexibleAllowed = flexibleAllowed;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    // Only flexible updates are ever offered here.
    public boolean isUpdateTypeAllowed(int updateType) {
        return updateType == AppUpdateType.FLEXIBLE && flexibleAllowed;
    }
}
