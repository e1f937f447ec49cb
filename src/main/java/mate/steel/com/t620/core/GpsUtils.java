package mate.steel.com.t620.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

/**
 * GPS fixes and satellite status from the system's LocationManager.
 */
public class GpsUtils {

    public static LocationManager getLocationManager() {
        return (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether the GPS provider is switched on.
     */
    public static boolean isGpsOpen() {
        LocationManager locationManager = getLocationManager();
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The number of satellites in the last GpsStatus (before API 24); gpsStatus is the last
     * GpsStatus.Listener event. 0 when unknown.
     */
    @SuppressLint("MissingPermission")
    public static int getSatelliteCount(int gpsStatus) {
        try {
            GpsStatus status = getLocationManager().getGpsStatus(null);
            if (status == null) {
                return 0;
            }
            int count = 0;
            for (GpsSatellite ignored : status.getSatellites()) {
                count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Asks for GPS fixes at most every minTime ms, on the calling thread's looper (the main one
     * if it has none), and for the satellite status (GnssStatus from API 24, GpsStatus before).
     * Fills the listener's gnssCallback, gpsStatusListener and locationListener so the caller can
     * remove them. Without the location permission nothing is registered.
     */
    @SuppressLint("MissingPermission")
    public static void requestLocationUpdates(long minTime, final GpsListener listener) {
        LocationManager locationManager = getLocationManager();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GnssStatus.Callback callback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    listener.gnssStatus = status;
                }
            };
            listener.gnssCallback = callback;
        } else {
            listener.gpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    listener.gpsEvent = event;
                }
            };
        }
        listener.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onGpsInfoChanged(location, listener.gnssStatus, listener.gpsEvent);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderChanged(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderChanged(provider);
            }
        };
        try {
            if (listener.gnssCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback((GnssStatus.Callback) listener.gnssCallback, new Handler(looper));
            }
            if (listener.gpsStatusListener != null) {
                locationManager.addGpsStatusListener(listener.gpsStatusListener);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, listener.locationListener, looper);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives GPS fixes with the last satellite status; requestLocationUpdates fills the
     * registered callbacks in.
     */
    public static abstract class GpsListener {
        /**
         * A GnssStatus.Callback (API 24 and later), kept as Object so the class loads on older
         * systems.
         */
        public Object gnssCallback;
        public GpsStatus.Listener gpsStatusListener;
        public LocationListener locationListener;
        volatile Object gnssStatus;
        volatile int gpsEvent;

        public abstract void onProviderChanged(String provider);

        /**
         * @param location  the new fix
         * @param gnssStatus the last GnssStatus (API 24 and later), or null
         * @param gpsStatus the last GpsStatus.Listener event (before API 24)
         */
        public abstract void onGpsInfoChanged(Location location, Object gnssStatus, int gpsStatus);
    }
}
