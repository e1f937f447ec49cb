// The head unit's part, as Robolectric plays it: the app's MyApplication, as the manifest names it,
// with what the system gives an app process and Robolectric lacks: a length for every clip (its
// MediaPlayer decodes no audio, and without this MediaPlayer.create gives null), the manifest's
// content providers, free storage, and services started when the app asks. Named in
// robolectric.properties; not a defect.
package stubs;

import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

import mate.steel.com.t620.service.MyApplication;

public class HostApplication extends MyApplication {
    public static final int CLIP_MILLIS = 300;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0);
            }
        });
        // the head unit's storage has room (Robolectric's StatFs reports none), so downloads fit
        ShadowStatFs.registerStats("/", 262144, 131072, 131072);
        installProviders();
        super.onCreate();
    }

    /**
     * Creates the content providers the manifest declares (the FileProvider, okdownload's
     * OkDownloadProvider), as the system does at process start before Application.onCreate.
     */
    @SuppressWarnings("unchecked")
    private void installProviders() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the head unit run: its clock and main looper move on in 10 ms steps, while the app's
     * threads and the stand-ins run in real time, until the condition holds or the time is up.
     * Services the app asks to start are created and started, as the system would.
     *
     * @return whether the condition held
     */
    public static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        HostApplication host = (HostApplication) RuntimeEnvironment.getApplication();
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            host.startRequestedServices();
            if (condition != null && condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startRequestedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(this).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
