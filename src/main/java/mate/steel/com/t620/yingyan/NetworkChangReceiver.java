package mate.steel.com.t620.yingyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mate.steel.com.t620.core.TelephonyHelper;
import mate.steel.com.t620.service.MyApplication;

/**
 * Hears connectivity changes: a connected network starts the location reporter, none stops it.
 */
public class NetworkChangReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApplication.setNetworkMonitoring(TelephonyHelper.isAvailable(""));
    }
}
