package mate.steel.com.t620.yingyan;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.xt.tcp.TcpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mate.steel.com.t620.bean.CellInfoBean;
import mate.steel.com.t620.bean.GpsInfoBean;
import mate.steel.com.t620.bean.LocationDataBean;
import mate.steel.com.t620.bean.NeighboringCellInfoBean;
import mate.steel.com.t620.core.BackgroundExecutor;
import mate.steel.com.t620.core.CellInfoListener;
import mate.steel.com.t620.core.GpsUtils;
import mate.steel.com.t620.core.HexCodec;
import mate.steel.com.t620.core.JsonHelper;
import mate.steel.com.t620.core.LocationDbManager;
import mate.steel.com.t620.core.ProgressListener;
import mate.steel.com.t620.core.TelephonyHelper;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.usb.ResultCallback;

public class LocationReporter {
    private static final String TAG = LocationReporter.class.getCanonicalName();
    private volatile boolean loggedIn = false;

    private Handler connectHandler;
    private Handler gpsHandler;
    private Handler cellHandler;
    private Handler cacheHandler;

    private volatile GpsInfoBean lastGpsInfo;
    private ResultCallback<String> snCallback;

    public LocationReporter() {
        connectHandler = createHandler("ConnectSocket");
        gpsHandler = createHandler("GpsInit");
        cellHandler = createHandler("GetCellInfo");
        cacheHandler = createHandler("Cache");

        registerListeners();
        DeviceManager.getInstance().setSnCallback(snCallback = new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                sendLogin();
            }
        });
        new Timer().schedule(gpsWatchdogTask, 3 * 1000, 5 * 60 * 1000);
        new Timer().schedule(locationTask, 0, 5000);
        new Timer().schedule(cacheUploadTask, 0, 60000);
    }

    private TcpClient.OnConnectListener connectListener = new TcpClient.OnConnectListener() {

        @Override
        public void onConnected() {
            sendLogin();
        }
    };

    private TcpClient.OnErrorListener errorListener = new TcpClient.OnErrorListener() {

        @Override
        public void onError(IOException e) {
            setLoggedIn(false);
            connectSocket();
        }
    };

    private TcpClient.OnDataListener dataListener = new TcpClient.OnDataListener() {

        @Override
        public void onReceive(byte[] bytes) {
            LocationPacket locationPacket = LocationPacket.parseResponse(bytes);
            if (locationPacket != null) {
                byte[] payload = LocationPacket.decryptPayload(locationPacket);
                if (payload != null && payload.length == 10) {
                    // A first byte of 0x01 in the login reply means the login was accepted
                    if ((payload[0] & 0xff) == 0x01) {
                        setLoggedIn(true);
                    }
                }
            }
        }
    };

    private TimerTask locationTask = new TimerTask() {
        @Override
        public void run() {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    requestLocation();
                }
            });

        }
    };
    private TimerTask gpsWatchdogTask = new TimerTask() {
        @Override
        public void run() {
            // Restart GPS updates when no fix has arrived for a minute
            if (lastGpsInfo == null || System.currentTimeMillis() - lastGpsInfo.timestamp >= 60 * 1000) {
                initGpsLocation();
            }
        }
    };
    private TimerTask cacheUploadTask = new TimerTask() {
        @Override
        public void run() {
            uploadCache();
        }
    };

    public void connectSocket() {
        connectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TelephonyHelper.isAvailable("") && !TcpClient.getInstance().isConnected()) {
                    TcpClient.getInstance().connect("gateway.yingyan.baidu.com", 8300);
                }
            }
        });
    }

    GpsUtils.GpsListener gpsListener = new GpsUtils.GpsListener() {
        @Override
        public void onProviderChanged(String provider) {
        }

        @Override
        public void onGpsInfoChanged(Location location, Object gnssStatus, int gpsStatus) {
            LogUtils.d("onGpsInfoChanged current thread name: " + Thread.currentThread().getName());
            lastGpsInfo = toGpsInfo(location);
            int satelliteCount = 0;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && gnssStatus != null) {
                if (gnssStatus instanceof GnssStatus) {
                    satelliteCount = ((GnssStatus) gnssStatus).getSatelliteCount();
                    lastGpsInfo.gpsSatelliteNumber = ((GnssStatus) gnssStatus).getSatelliteCount();
                }
            } else {
                lastGpsInfo.gpsSatelliteNumber = GpsUtils.getSatelliteCount(gpsStatus);
            }
            LogUtils.d(TAG, "onGpsInfoChanged location:" + location + "" + satelliteCount + "\nsatelliteCount:" + lastGpsInfo.gpsSatelliteNumber);
        }
    };

    private void initGpsLocation() {
        gpsHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationManager locationManager = GpsUtils.getLocationManager();
                if (gpsListener.gnssCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gpsListener.gnssCallback);
                }
                if (gpsListener.gpsStatusListener != null) {
                    locationManager.removeGpsStatusListener(gpsListener.gpsStatusListener);
                }
                if (gpsListener.locationListener != null) {
                    locationManager.removeUpdates(gpsListener.locationListener);
                }
                GpsUtils.requestLocationUpdates(1L, gpsListener);
                LogUtils.d("initGpsLocation current thread name: " + Thread.currentThread().getName());
            }
        });
    }

    private void registerListeners() {
        TcpClient.getInstance().setOnConnectListener(connectListener);
        TcpClient.getInstance().setOnErrorListener(errorListener);
        TcpClient.getInstance().setOnDataListener(dataListener);
    }

    public boolean sendBytes(byte[] bytes) {
        if (TcpClient.getInstance().isConnected()) {
            try {
                TcpClient.getInstance().send(bytes);
                return true;
            } catch (IOException e) {
                setLoggedIn(false);
                TcpClient.getInstance().disconnect();
            }
        } else {
            setLoggedIn(false);
        }
        return false;
    }

    private void cacheLocation(final GpsInfoBean gpsInfo, final CellInfoBean cellInfo) {
        cacheHandler.post(new Runnable() {
            @Override
            public void run() {
                String deviceSn = DeviceManager.getInstance().getDeviceSn();
                if (TextUtils.isEmpty(deviceSn)) {
                    return;
                }
                LocationDataBean locationDataBean = new LocationDataBean();
                locationDataBean.setSn(deviceSn);
                locationDataBean.setGpsInfoBean(gpsInfo != null ? JsonHelper.toJson(gpsInfo, GpsInfoBean.class) : "");
                locationDataBean.setCellInfoBean(cellInfo != null ? JsonHelper.toJson(cellInfo, CellInfoBean.class) : "");
                LocationDbManager.getInstance().saveLocation(locationDataBean);
            }
        });
    }

    private void uploadCache() {
        cacheHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("uploadCache current thread name: " + Thread.currentThread().getName());
                Iterator<LocationDataBean> iterator = LocationDbManager.getInstance().queryLocations(DeviceManager.getInstance().getDeviceSn()).iterator();
                while (iterator.hasNext()) {
                    LocationDataBean locationDataBean = iterator.next();
                    GpsInfoBean gpsInfoBean = null;
                    CellInfoBean cellInfoBean = null;
                    if (!TextUtils.isEmpty(locationDataBean.getGpsInfoBean())) {
                        gpsInfoBean = JsonHelper.fromJson(locationDataBean.getGpsInfoBean(), GpsInfoBean.class);
                    }
                    if (!TextUtils.isEmpty(locationDataBean.getCellInfoBean())) {
                        cellInfoBean = JsonHelper.fromJson(locationDataBean.getCellInfoBean(), CellInfoBean.class);
                    }
                    // The row is cached already: it is only sent, never cached again.
                    boolean sendSuccess = isLoggedIn() && sendBytes(LocationPacket.buildLocationPacket(gpsInfoBean, cellInfoBean));
                    if (TcpClient.getInstance().isConnected() && isLoggedIn() && sendSuccess) {
                        LogUtils.d(TAG, "send cache success: " + gpsInfoBean + "/" + cellInfoBean);
                        LocationDbManager.getInstance().deleteLocation(locationDataBean);
                        continue;
                    }
                    break;
                }
            }
        });
    }

    /**
     * Connects to the gateway unless connected; the login follows the connection.
     */
    public void start() {
        connectSocket();
    }

    /**
     * Drops the gateway connection and the login. The timers go on, so locations are cached
     * until the next start.
     *
     * @param reconnect true connects again at once
     */
    public void stop(boolean reconnect) {
        setLoggedIn(false);
        TcpClient.getInstance().disconnect();
        if (reconnect) {
            connectSocket();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (this.loggedIn) {
            uploadCache();
        }
    }

    private void sendLogin() {
        final String deviceSn = DeviceManager.getInstance().getDeviceSn();
        if (TextUtils.isEmpty(deviceSn)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendBytes(LocationPacket.buildLoginPacket(deviceSn));
            }
        });
    }

    private void requestLocation() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (lastGpsInfo != null && System.currentTimeMillis() - lastGpsInfo.timestamp < 6 * 1000) {
                    LogUtils.d(TAG, "last known location time:" + TimeUtils.millis2String(lastGpsInfo.timestamp));
                    sendOrCache(lastGpsInfo, null);
                } else {
                    cellHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reportCellLocation();
                        }
                    });
                }
            }
        });
    }

    private void reportCellLocation() {
        if (!TelephonyHelper.isEnabled()) {
            return;
        }
        TelephonyHelper.requestSignalStrength(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                LogUtils.d("onNetDbm current thread name: " + Thread.currentThread().getName());
                LogUtils.d(TAG, "" + progress);
                // GSM is reported as net type 1, everything else as 2
                final byte netType = (byte) (TelephonyManager.NETWORK_TYPE_GSM != TelephonyHelper.getNetworkType() ? 2 : 1);
                TelephonyHelper.requestCellInfo(new CellInfoListener() {
                    @Override
                    public void onCellInfo(CellInfoBean cellInfoBean) {
                        LogUtils.d("onCellLocation current thread name: " + Thread.currentThread().getName());
                        if (cellInfoBean != null) {
                            List<NeighboringCellInfoBean> neighboringCellInfoBeanList = new ArrayList<>();
                            List<NeighboringCellInfo> neighboringCellInfos = TelephonyHelper.getNeighboringCellInfo();
                            if (neighboringCellInfos != null && !neighboringCellInfos.isEmpty()) {
                                for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfos) {
                                    NeighboringCellInfoBean neighboringCellInfoBean = new NeighboringCellInfoBean();
                                    neighboringCellInfoBean.cid = neighboringCellInfo.getCid();
                                    neighboringCellInfoBean.lac = neighboringCellInfo.getLac();
                                    neighboringCellInfoBeanList.add(neighboringCellInfoBean);
                                }
                            }
                            cellInfoBean.neighboringCellInfo = neighboringCellInfoBeanList;
                            cellInfoBean.signalStrength = progress;
                            cellInfoBean.netType = netType;
                            LogUtils.d(TAG, "cellInfoBean:" + cellInfoBean);
                            sendOrCache(null, cellInfoBean);
                        }
                    }

                    @Override
                    public void onNoCellInfo() {

                    }
                });

            }
        });
    }


    private boolean sendOrCache(GpsInfoBean gpsInfo, CellInfoBean cellInfo) {
        if (gpsInfo == null && cellInfo == null) {
            return true;
        }
        byte[] bytes = LocationPacket.buildLocationPacket(gpsInfo, cellInfo);
        if (gpsInfo != null) {
            LogUtils.d(TAG, "GpsLocation:" + HexCodec.toHex(bytes));
        } else {
            LogUtils.d(TAG, "CellLocation:" + HexCodec.toHex(bytes));
        }
        if (TcpClient.getInstance().isConnected()) {
            if (isLoggedIn()) {
                if (sendBytes(bytes)) {
                    return true;
                }
                cacheLocation(gpsInfo, cellInfo);
            } else {
                cacheLocation(gpsInfo, cellInfo);
                sendLogin();
            }
        } else {
            setLoggedIn(false);
            cacheLocation(gpsInfo, cellInfo);
            connectSocket();
        }
        return false;
    }

    private GpsInfoBean toGpsInfo(Location location) {
        GpsInfoBean gpsInfoBean = new GpsInfoBean();
        gpsInfoBean.accuracy = location.getAccuracy();
        gpsInfoBean.bearing = location.getBearing();
        gpsInfoBean.speed = location.getSpeed();
        gpsInfoBean.altitude = location.getAltitude();
        gpsInfoBean.longitude = location.getLongitude();
        gpsInfoBean.latitude = location.getLatitude();
        gpsInfoBean.timestamp = location.getTime();
        return gpsInfoBean;
    }

    public Handler createHandler(String name) {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }


}
