package mate.steel.com.t620;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.plugins.RxJavaPlugins;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import mate.steel.com.t620.activity.VersionActivity;
import mate.steel.com.t620.core.AppLog;
import stubs.HostApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private final GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    /** the mail server behind a slow front on port 25 */
    private final GreenMail behind = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    @After
    public void stopServer() {
        smtp.stop();
        behind.stop();
    }

    @Test
    public void logsAreMailedFromTheVersionScreen() throws Exception {
        smtp.setUser("appdebug@acmeco.example", "appdebug@acmeco.example", "YOUR_SMTP_PASSWORD");
        smtp.start();
        AppLog.log("known line for the mail");
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();

        // storage not granted: Yes brings the system's request; granted, the upload goes on
        Dialog tip = tapYes(screen);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity asking = Robolectric.buildActivity(UtilsTransActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);

        // delivered: the HUD closes and success is toasted; the mail holds the text and the zipped logs
        Dialog hud = hudOver(tip);
        HostApplication.runUntil(10000, () -> Screens.toast() != null);
        assertEquals(screen.getString(R.string.str_upload_success), Screens.toast());
        assertFalse(hud.isShowing());
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("日志反馈: log_越南胎压TPMS", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        assertTrue(((String) parts.getBodyPart(0).getContent()).startsWith("详细见附件！"));
        assertEquals("越南胎压日志文件.zip", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
        ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream());
        ZipEntry entry = zip.getNextEntry();
        assertTrue(entry.getName(), entry.getName().matches("t620_\\d{8}\\.log"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = zip.read(buffer)) > 0; ) {
            log.write(buffer, 0, n);
        }
        assertTrue(log.toString("UTF-8").contains("known line for the mail"));

        // cancelling the HUD while the server has taken the connection and not yet answered drops
        // the send: once the server answers and the app has closed the connection, no mail and no
        // result have come
        smtp.stop();
        behind.setUser("appdebug@acmeco.example", "appdebug@acmeco.example", "YOUR_SMTP_PASSWORD");
        behind.start();
        ShadowToast.reset();
        Thread fromApp;
        try (ServerSocket front = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
            Socket app = cancelledUpload(screen, front);
            Socket server = new Socket("127.0.0.1", behind.getSmtp().getPort());
            fromApp = relay(app, server);
            relay(server, app);
        }
        fromApp.join(10000);
        assertFalse(fromApp.isAlive());
        HostApplication.runUntil(3000, () -> Screens.toast() != null);
        assertNull(Screens.toast());
        assertEquals(0, behind.getReceivedMessages().length);

        // cancelled, then the connection drops before the server answers: the failure goes to no one,
        // and nothing reaches RxJava's last resort (which ends the app)
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try (ServerSocket front = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
            cancelledUpload(screen, front).close();
        }
        HostApplication.runUntil(3000, () -> !unhandled.isEmpty());
        assertEquals(Collections.emptyList(), unhandled);

        // server down: failure is toasted
        hud = upload(screen);
        HostApplication.runUntil(10000, () -> Screens.toast() != null);
        assertEquals(screen.getString(R.string.str_upload_fail), Screens.toast());
        assertFalse(hud.isShowing());
    }

    /** Copies what one end sends to the other until it closes, on the thread returned. */
    private static Thread relay(final Socket from, final Socket to) {
        Thread relay = new Thread(() -> {
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                    to.getOutputStream().write(buffer, 0, n);
                }
                to.shutdownOutput();
            } catch (IOException e) {
                // an end has closed
            }
        });
        relay.start();
        return relay;
    }

    /** An upload whose connection the front takes, cancelled before anything is answered; returns that connection. */
    private static Socket cancelledUpload(VersionActivity screen, ServerSocket front) throws Exception {
        Dialog hud = upload(screen);
        front.setSoTimeout(10000);
        Socket app = front.accept();
        hud.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static Dialog upload(VersionActivity screen) throws Exception {
        return hudOver(tapYes(screen));
    }

    /** Five quick taps on the hardware-version row, Yes on the tip; returns the tip. */
    private static Dialog tapYes(VersionActivity screen) throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recyclerV);
        View row = rows.getChildAt(1).findViewById(R.id.textV);
        assertTrue(Screens.text(row, R.id.textV).startsWith(screen.getString(R.string.str_dev_hd_ver)));
        for (int i = 0; i < 5; i++) {
            row.performClick();
            SystemClock.sleep(100);
        }
        final Dialog tip = Screens.dialog();
        assertEquals(screen.getString(R.string.str_upload_tip), Screens.text(tip.getWindow().getDecorView(), R.id.textVContent));
        Screens.click(tip, R.id.textVRight);
        return tip;
    }

    /** The HUD, once it shows over the tip. */
    private static Dialog hudOver(final Dialog tip) throws Exception {
        HostApplication.runUntil(1000, () -> ShadowDialog.getLatestDialog() != tip);
        return ShadowDialog.getLatestDialog();
    }
}
