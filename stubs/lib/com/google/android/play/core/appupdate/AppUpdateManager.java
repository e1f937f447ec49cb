// Stand-in for com.google.android.play.core.appupdate.AppUpdateManager (Play Core), which no
// registry serves: there is no Play store here, so it reports "no update available" unless a
// test calls one of the *ForTest methods. Tasks finish at once on the calling thread.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private boolean updateAvailable;
    private int installStatus = InstallStatus.UNKNOWN;
    private boolean updateFlowStarted;
    private boolean updateCompleted;

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int availability = updateAvailable ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return new Task<>(new AppUpdateInfo(availability, installStatus, updateAvailable));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int updateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        updateFlowStarted = true;
        return true;
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<Void> completeUpdate() {
        updateCompleted = true;
        return new Task<>(null);
    }

    // Test only: from now on getAppUpdateInfo reports an available update that may be flexible.
    public void setUpdateAvailableForTest() {
        updateAvailable = true;
    }

    // Test only: hands the state to every registered listener, and later AppUpdateInfo reports
    // its install status.
    public void pushInstallStateForTest(InstallState state) {
        installStatus = state.installStatus();
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    // Test only.
    public boolean isUpdateFlowStartedForTest() {
        return updateFlowStarted;
    }

    // Test only.
    public boolean isUpdateCompletedForTest() {
        return updateCompleted;
    }
}
