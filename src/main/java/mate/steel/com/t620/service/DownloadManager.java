package mate.steel.com.t620.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.liulishuo.okdownload.DownloadTask;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import mate.steel.com.t620.api.AppInfoRequester;
import mate.steel.com.t620.event.FileHolder;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.network.request.AesResponseHandler;
import mate.steel.com.t620.usb.ResultCallback;

/**
 * Joins the app-update steps: the app-info request (after the time sync), then the APK download
 * of AppHelper.checkAppUpdate, then a FileHolder with the checked APK on the EventBus for the
 * main screen's update dialog.
 */
public class DownloadManager {
    private static volatile DownloadManager instance;

    private Context context;
    /**
     * True from the start of a check until it fails; a later init starts again only after a
     * failure.
     */
    private boolean started = false;
    private final DownloadCallback callback = new DownloadCallback();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the update check once. Without the storage permission it does nothing, so a later
     * call (once the permission is granted) can start it.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        if (started) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        started = true;
        AppInfoRequester.uploadAppInfo(new ResultCallback<AesResponseHandler>() {
            @Override
            public void onResult(AesResponseHandler result) {
                if (result != null && result.isSuccess()) {
                    AppHelper.checkAppUpdate(callback);
                } else {
                    synchronized (DownloadManager.this) {
                        started = false;
                    }
                }
            }
        });
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    /**
     * Hears of a checked APK: onCompleted after a fresh download, onResult when the file was
     * already complete. Either posts it as a FileHolder.
     */
    public static class DownloadCallback implements ResultCallback<DownloadTask> {

        public void onCompleted(DownloadTask task) {
            postApk(task);
        }

        @Override
        public void onResult(DownloadTask task) {
            postApk(task);
        }

        private void postApk(DownloadTask task) {
            File file = task.getFile();
            if (file != null) {
                EventBus.getDefault().post(new FileHolder(file));
            }
        }
    }
}
