/*
 * Checks that an uncaught exception is written to the crash directory and the app log to the log
 * directory once storage is granted. The test starts the main screen with tyre data, sees no crash
 * directory, grants storage through the shadow application and then replays the screen's last
 * permission request to it. Only after that does a thread crash, and the files are read. The order
 * matters: the results are built from what is granted at that moment.
 */
package mate.steel.com.t620;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.core.StoragePaths;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashAndLogFilesTest {
    private TpmsReceiver receiver;

    @After
    public void unplug() {
        receiver.detach();
    }

    @Test
    public void crashesAndLogsAreWrittenOnceStorageIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        receiver = Screens.receiverWithTyres();
        MainScreenActivity main = Screens.startMain();
        File crashes = new File(StoragePaths.Directories.crashDirectory);
        // File.list returns null when the path is not a directory, so before the grant the crash
        // directory does not exist.
        assertNull(crashes.list());

        // the user grants storage (not location) and the screen hears the answer
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The shadow records the request but never answers it, so the answer is built here from
        // the real grant state: 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so a location
        // entry in the request comes back as denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = main.checkSelfPermission(asked.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
        }
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);

        // The exception is not caught in this thread, so it goes to the uncaught-exception
        // handler; join returns only after that handler has run in the thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        crashing.start();
        crashing.join();
        File[] crashFiles = crashes.listFiles();
        // Exactly one crash file is expected.
        assertEquals(1, crashFiles.length);
        assertTrue(new String(Files.readAllBytes(crashFiles[0].toPath()), "UTF-8").contains("broken on purpose"));

        // the app's log, flushed by the crash handler, is in the log directory
        File[] logs = new File(StoragePaths.Directories.logDirectory).listFiles();
        // Only the first log file is read; it must hold both the start marker and the connection
        // marker.
        assertNotNull(logs);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("------ app start ------"));
        assertTrue(log.contains("---ConnectSuccess---"));
    }
}
