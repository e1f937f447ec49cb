// Stand-in for com.google.android.play.core.install.InstallState (Play Core), which no registry
// serves: one install progress report. Tests build these to push through AppUpdateManager.
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }

    @Override
    public String toString() {
        return "InstallState{installStatus=" + installStatus + "}";
    }
}
