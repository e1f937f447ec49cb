package mate.steel.com.t620;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

    @After
    public void stopServer() {
        smtp.stop();
    }

    @Test
    public void logsAreMailedFromTheVersionScreen() throws Exception {
        smtp.setUser("appdebug@acmeco.example", "appdebug@acmeco.example", "YOUR_SMTP_PASSWORD");
        smtp.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppLog.log("known line for the mail");
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();

        // delivered: the HUD closes and success is toasted; the mail holds the text and the zipped logs
        Dialog hud = upload(screen);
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

        // cancelling the HUD drops the send: no result comes
        ShadowToast.reset();
        upload(screen).cancel();
        HostApplication.runUntil(3000, () -> Screens.toast() != null);
        assertNull(Screens.toast());

        // server down: failure is toasted
        smtp.stop();
        hud = upload(screen);
        HostApplication.runUntil(10000, () -> Screens.toast() != null);
        assertEquals(screen.getString(R.string.str_upload_fail), Screens.toast());
        assertFalse(hud.isShowing());
    }

    /** Five quick taps on the hardware-version row, Yes on the tip; returns the HUD once it shows. */
    private static Dialog upload(VersionActivity screen) throws Exception {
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
        HostApplication.runUntil(1000, () -> ShadowDialog.getLatestDialog() != tip);
        return ShadowDialog.getLatestDialog();
    }
}
