/*
 * Checks that the main screen asks the Play in-app update manager for an update when a
 * connectivity broadcast arrives. No update flow starts while none is offered, and an offered
 * update starts the flow. A DOWNLOADED install state then completes it, and once stopped, the
 * screen has no receiver left for the broadcast. The store's state is set and read through the
 * manager's ...ForTest methods.
 */
package mate.steel.com.t620;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mate.steel.com.t620.activity.MainScreenActivity;
import stubs.HostApplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayUpdateTest {

    @Test
    public void networkChangeAsksTheStoreAndADownloadedUpdateIsCompleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdateManager store = AppUpdateManagerFactory.create(app);
        ActivityController<MainScreenActivity> screen = Robolectric.buildActivity(MainScreenActivity.class).setup();
        Intent networkChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // the store has no update: nothing starts
        app.sendBroadcast(networkChange);
        // Runs 200 ms so the broadcast is handled before checking that no flow started.
        HostApplication.runUntil(200, null);
        assertFalse(store.isUpdateFlowStartedForTest());

        // a flexible update on offer starts the flow; once downloaded, it is completed
        store.setUpdateAvailableForTest();
        app.sendBroadcast(networkChange);
        // runUntil returns whether the condition became true within the limit, so it serves
        // directly as the assertion.
        assertTrue(HostApplication.runUntil(1000, store::isUpdateFlowStartedForTest));
        store.pushInstallStateForTest(new InstallState(InstallStatus.DOWNLOADED));
        assertTrue(store.isUpdateCompletedForTest());

        // stopped, the screen no longer hears network changes
        screen.pause().stop();
        // Pause and stop alone must unregister the screen's receiver, so no receiver may match the
        // same intent.
        assertTrue(shadowOf(app).getReceiversForIntent(networkChange).isEmpty());
    }
}
