package mate.steel.com.t620;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.blankj.utilcode.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Random;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.api.AppInfoRequester;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.service.DownloadManager;
import mate.steel.com.t620.service.MyApplication;
import stubs.ApiServer;
import stubs.HostApplication;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private TpmsReceiver receiver;
    private ApiServer server;

    @After
    public void stop() {
        receiver.detach();
        server.stop();
    }

    @Test
    public void newerApkIsDownloadedCheckedOfferedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        byte[] apk = new byte[300 * 1024];
        new Random(1).nextBytes(apk);
        server = Screens.apiServer();
        server.offer("1.1", "1", apk);
        // the app info is refused first (session expired): the check ends, and the next start checks again
        server.setAppInfoErrorCode("9001");
        receiver = Screens.receiverWithTyres();
        MainScreenActivity main = Screens.startMain();
        assertTrue(HostApplication.runUntil(10000, () -> "Refused".equals(Screens.toast())));
        server.setAppInfoErrorCode(null);
        assertTrue(HostApplication.runUntil(20000, () -> {
            DownloadManager.getInstance().init(app);
            return Screens.dialog() != null;
        }));

        // the next start uses the APK already downloaded and checked: only its date is asked for
        // (one request, its headers read), and the dialog comes again
        main.dismissUpdateDialog();
        int requests = server.getApkRequests();
        recheck();
        assertEquals(requests + 1, server.getApkRequests());
        Dialog dialog = Screens.dialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textVLeft).getVisibility());

        // Confirm installs the downloaded APK through the FileProvider
        Screens.click(dialog, R.id.textVRight);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("mate.steel.com.t620.fileProvider", install.getData().getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                read.write(b);
            }
            assertArrayEquals(apk, read.toByteArray());
        }

        // Cancel remembers the version: found again, it opens no dialog; forced ("99"), it does, without Cancel
        Screens.click(dialog, R.id.textVLeft);
        recheck();
        assertNull(Screens.dialog());
        server.offer("1.1", "99", apk);
        recheck();
        assertEquals(View.GONE, Screens.dialog().findViewById(R.id.textVLeft).getVisibility());
        main.dismissUpdateDialog();

        // a download that does not match its MD5 is deleted, and no dialog opens
        server.offer("1.2", "1", apk);
        server.setCorruptDownload(true);
        recheck();
        assertNull(Screens.dialog());
        assertEquals(0, new File(MyApplication.getExternalPath() + "/.t620_vietnam/").list().length);

        // the installed version is not downloaded
        server.setCorruptDownload(false);
        server.offer(AppUtils.getAppVersionName(), "1", apk);
        requests = server.getApkRequests();
        recheck();
        assertEquals(requests, server.getApkRequests());
        assertNull(Screens.dialog());
    }

    /** As DownloadManager.init on the app's next start: the app info again, then the update check. */
    private static void recheck() throws Exception {
        AppSettings.setAppBaseInfo(null);
        AppInfoRequester.uploadAppInfo(result -> AppHelper.checkAppUpdate(DownloadManager.getInstance().getCallback()));
        HostApplication.runUntil(20000, () -> AppSettings.getAppBaseInfo() != null && !updateWorkRunning());
        HostApplication.runUntil(100, null);
    }

    private static boolean updateWorkRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(AppHelper.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
