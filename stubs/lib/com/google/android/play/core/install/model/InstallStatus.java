// Stand-in for com.google.android.play.core.install.model.InstallStatus (Play Core), which no
// registry serves: the install states the app looks at.
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADED = 1;

    private InstallStatus() {
    }
}
