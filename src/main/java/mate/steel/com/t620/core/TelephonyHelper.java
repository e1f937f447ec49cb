/*
 * Reads the active network, SIM readiness, network type, signal strength, the serving cell and the
 * neighbouring cells, each time fetching the system service anew, with no state kept between
 * calls. Signal strength and the serving cell reach the caller through listeners rather than
 * return values. The serving cell comes from the CellInfo list first and from the older
 * CellLocation only when that list gives none. Exceptions are caught and turned into defaults:
 * false, NETWORK_TYPE_UNKNOWN, an empty list or onNoCellInfo.
 */
package mate.steel.com.t620.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.bean.CellInfoBean;

/**
 * Network state, signal strength and the serving cell, for the cell-based location reports.
 * Calls that need a permission the app does not hold answer as if nothing were known.
 */
public class TelephonyHelper {

    /**
     * Looked up from the application context on every call; no manager is kept.
     */
    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Whether a network is connected; a non-empty host must also resolve.
     */
    public static boolean isAvailable(String host) {
        ConnectivityManager manager = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a null active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        // With no host to check, being connected is enough.
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        try {
            // The resolved address is thrown away; only whether the lookup succeeds matters, and
            // any exception counts as unavailable.
            InetAddress.getByName(host);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether a SIM card is ready, so there is a cell to report.
     */
    public static boolean isEnabled() {
        TelephonyManager manager = getTelephonyManager();
        // Any other SIM state, such as absent, locked or unknown, gives false.
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * One of TelephonyManager's NETWORK_TYPE_ values (NETWORK_TYPE_GSM is 16).
     */
    @SuppressLint("MissingPermission")
    public static int getNetworkType() {
        // Any exception raised by the call falls back to NETWORK_TYPE_UNKNOWN, the same as having
        // no manager.
        try {
            TelephonyManager manager = getTelephonyManager();
            return manager != null ? manager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } catch (Exception e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * Hands the signal strength in dBm to the listener once. From API 28 it is read at once and
     * nothing is reported while the system knows none; before that a one-shot PhoneStateListener
     * on the calling thread's looper waits for it.
     */
    public static void requestSignalStrength(final ProgressListener listener) {
        final TelephonyManager manager = getTelephonyManager();
        // Without a manager the listener is never called.
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength signalStrength = manager.getSignalStrength();
            // A null strength means the system knows none, and the listener then hears nothing at
            // all, so a caller cannot tell this apart from still waiting.
            if (signalStrength != null) {
                listener.onProgress(toDbm(signalStrength));
            }
            return;
        }
        manager.listen(new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Unregisters itself before reporting, so only the first strength reaches the
                // listener and later changes do not call it again.
                manager.listen(this, PhoneStateListener.LISTEN_NONE);
                listener.onProgress(toDbm(signalStrength));
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private static int toDbm(SignalStrength signalStrength) {
        // From API 29 the first per-radio strength is taken; an empty list falls through to the
        // older GSM and CDMA readings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
            if (!strengths.isEmpty()) {
                return strengths.get(0).getDbm();
            }
        }
        if (signalStrength.isGsm()) {
            // Converts GSM ASU to dBm as -113 + 2 × asu, so asu 15 gives -83 and asu 31 gives -51.
            int asu = signalStrength.getGsmSignalStrength();
            // 99 means unknown
            return asu == 99 ? 0 : -113 + 2 * asu;
        }
        // Every non-GSM reading falls back to the CDMA dBm value.
        return signalStrength.getCdmaDbm();
    }

    /**
     * Hands the serving cell (lac and cid, read now) to onCellInfo, or calls onNoCellInfo when
     * there is none or the location permission is missing.
     */
    @SuppressLint("MissingPermission")
    public static void requestCellInfo(CellInfoListener listener) {
        CellInfoBean cellInfoBean = null;
        // Also catches a missing location permission, which then skips the CellLocation fallback
        // as well and ends in onNoCellInfo.
        try {
            TelephonyManager manager = getTelephonyManager();
            if (manager != null) {
                cellInfoBean = fromCellInfo(manager.getAllCellInfo());
                if (cellInfoBean == null) {
                    cellInfoBean = fromCellLocation(manager.getCellLocation());
                }
            }
        } catch (Exception e) {
            // Any exception drops whatever was found, so only a complete lookup is delivered.
            cellInfoBean = null;
        }
        if (cellInfoBean == null) {
            listener.onNoCellInfo();
        } else {
            // The timestamp is set only on success, at the time of delivery.
            cellInfoBean.timestamp = System.currentTimeMillis();
            listener.onCellInfo(cellInfoBean);
        }
    }

    private static CellInfoBean fromCellInfo(List<CellInfo> cellInfos) {
        if (cellInfos == null) {
            return null;
        }
        for (CellInfo cellInfo : cellInfos) {
            // Only registered (serving) cells count; the first registered cell of a known kind is
            // returned, and one of an unknown kind lets the loop continue.
            if (!cellInfo.isRegistered()) {
                continue;
            }
            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                return newCellInfo(identity.getLac(), identity.getCid());
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                return newCellInfo(identity.getLac(), identity.getCid());
            } else if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
                // For LTE the tracking area code and cell identity fill the lac and cid fields;
                // for CDMA the network id and base station id do.
                return newCellInfo(identity.getTac(), identity.getCi());
            } else if (cellInfo instanceof CellInfoCdma) {
                CellIdentityCdma identity = ((CellInfoCdma) cellInfo).getCellIdentity();
                return newCellInfo(identity.getNetworkId(), identity.getBasestationId());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
                // The cast keeps only the low 32 bits of the long NCI.
                return newCellInfo(identity.getTac(), (int) identity.getNci());
            }
        }
        return null;
    }

    private static CellInfoBean fromCellLocation(CellLocation cellLocation) {
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation location = (GsmCellLocation) cellLocation;
            // A cid of -1 means the cell is unknown, so no bean is made.
            if (location.getCid() != -1) {
                return newCellInfo(location.getLac(), location.getCid());
            }
        }
        return null;
    }

    /**
     * Fills only lac and cid; requestCellInfo adds the timestamp.
     */
    private static CellInfoBean newCellInfo(int lac, int cid) {
        CellInfoBean cellInfoBean = new CellInfoBean();
        cellInfoBean.lac = lac;
        cellInfoBean.cid = cid;
        return cellInfoBean;
    }

    /**
     * The neighbouring cells; empty from API 29, where the system no longer gives them, and
     * without the location permission.
     */
    @SuppressLint("MissingPermission")
    public static List<NeighboringCellInfo> getNeighboringCellInfo() {
        // From API 29 a new empty list is returned without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ArrayList<>();
        }
        try {
            TelephonyManager manager = getTelephonyManager();
            List<NeighboringCellInfo> cells = manager != null ? manager.getNeighboringCellInfo() : null;
            // A null from the system becomes an empty list, so callers never receive null.
            return cells != null ? cells : new ArrayList<NeighboringCellInfo>();
        } catch (Exception e) {
            // Exceptions, including a missing permission, also give an empty list.
            return new ArrayList<>();
        }
    }
}
