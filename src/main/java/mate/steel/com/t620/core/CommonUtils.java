/*
 * Static helpers for number formatting, hex encoding, screen and view sizing, background threads,
 * version checks, downloads, APK install and RecyclerView dividers. Most helpers stand alone, but
 * a few build on others: formatDoubleFixed on formatDouble, the hex encoders on encodeHex,
 * runOnWorkThread on runOnNamedThread, isUpdateAvailable on isVersionAtLeast, and
 * addItemDecoration on setLinearLayout and dpToPx. Two pieces of static state are shared across
 * calls. One is a DecimalFormat whose pattern each formatDouble call rewrites. The other is a
 * lazily built thread pool whose thread factory each runOnNamedThread call replaces.
 */
package mate.steel.com.t620.core;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.Utils;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mate.steel.com.t620.common.recyclerview.RecyclerVItemDecoration;

public class CommonUtils {
    /**
     * Shared by every formatDouble call, which applies a new pattern before formatting, so this
     * initial pattern is never the one used.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * encodeHex indexes these tables with a nibble 0..15 to get that digit's ASCII byte.
     */
    private static final byte[] upperHexDigits = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final byte[] lowerHexDigits = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Formats {@code num} with up to {@code scale} decimals and pads trailing zeros
     * when {@code isKeepZero} is set.
     */
    public static String formatDoubleFixed(double num, int scale, boolean isKeepZero) {
        // formatDouble drops trailing zeros, so 1.50 comes back as "1.5" and the block below adds
        // them back. With isKeepZero false or scale 0, the formatDouble result is returned
        // unchanged.
        String number = formatDouble(num, scale);
        if (isKeepZero) {
            if (scale > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(number);
                if (number != null) {
                    if (!number.contains(".")) {
                        builder.append(".");
                    }

                    // Pads up to scale decimals. For example, 1.5 with scale 2 becomes "1.5" and
                    // then "1.50", and 12 becomes "12." and then "12.00".
                    int len = scale - (builder.length() - builder.indexOf(".") - 1);
                    for (int i = 0; i < len; i++) {
                        builder.append("0");
                    }
                }

                number = builder.toString();
            }
        }

        return number;
    }

    /**
     * Formats {@code num} with at most {@code scale} (0..4) decimals.
     */
    public static String formatDouble(double num, int scale) {
        // A scale outside 0..4 falls back to whole numbers instead of failing.
        if (scale < 0 || scale > 4) {
            scale = 0;
        }

        // Builds "#" for scale 0 or "#.##" for scale 2. Each '#' is an optional digit, so at scale
        // 2 the value 3.10 prints "3.1" and 3.0 prints "3", with no decimal point.
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append("#");
        if (scale > 0) {
            patternBuilder.append(".");
        }
        for (int i = 0; i < scale; i++) {
            patternBuilder.append("#");
        }

        decimalFormat.applyPattern(patternBuilder.toString());
        return decimalFormat.format(num);
    }

    public static String byteToHex(byte b, boolean isWithZero) {
        // Masking with 0xFF stops sign extension, so (byte) 0xF0 gives "F0" and not "FFFFFFF0".
        // With isWithZero, 0x05 becomes "05"; without it, "5".
        String hex = Integer.toHexString(b & 0xFF).toUpperCase();//大写
        if (isWithZero) {
            if (hex.length() < 2) {
                hex = "0" + hex;
            }
        }
        return hex;
    }

    /**
     * Convert a byte array to a hex string.
     *
     * @param bytes a byte array.
     * @return a string representing the byte array.
     */
    public static String bytesToHex(byte[] bytes, boolean hasSplit) {
        // Uses uppercase digits, optionally separated by single spaces.
        return bytesToHexString(bytes, hasSplit, false);
    }

    public static String bytesToHexString(byte[] bytes, boolean hasSplit, boolean hasLower) {
        byte[] hexBytes = encodeHex(bytes, hasSplit, hasLower);
        return hexBytes == null ? null : new String(hexBytes);
    }

    /**
     * Returns the digits as ASCII bytes, with no separators.
     */
    public static byte[] bytesToHexBytes(byte[] bytes, boolean hasLower) {
        return encodeHex(bytes, false, hasLower);
    }

    private static byte[] encodeHex(byte[] bytes, boolean hasSplit, boolean hasLower) {
        // Null and zero-length input both return null rather than an empty result, and the public
        // wrappers pass that through.
        if (bytes == null) {
            return null;
        }
        int size = bytes.length;

        if (size <= 0) {
            return null;
        }

        // With separators, n bytes need 2n digits and n-1 spaces, so three bytes take 8 slots, as
        // in "0A 1B FF".
        int split = 0;
        if (hasSplit) {
            split = size - 1;
        }
        byte[] hex = new byte[(size << 1) + split];
        byte[] digits = hasLower ? lowerHexDigits : upperHexDigits;
        int hexLength = 0;

        for (int i = 0; i < size; i++) {
            // Shifting the sign-extended int and then masking still yields the high nibble of a
            // negative byte: (byte) 0xAB is 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, and & 0x0f leaves
            // 0xA.
            hex[hexLength++] = digits[bytes[i] >>> 4 & 0x0f];
            hex[hexLength++] = digits[bytes[i] & 0x0f];

            if (hasSplit) {
                // The cursor always skips a separator slot, but the space is written only when
                // that slot lies inside the array. After the last byte the slot is past the end,
                // so no trailing space is written.
                hexLength++;
                if (hexLength < hex.length) {
                    hex[hexLength - 1] = 0x20;
                }
            }
        }
        return hex;
    }

    /**
     * @description 获取屏幕宽度
     */
    public static int getScreenWidth() {
        // Uses the application context from Utils.getApp(), so no Activity is needed. The result
        // is in pixels.
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * @description 获取屏幕高度
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static void setTextSizePx(TextView textView, int pxSize) {
        // COMPLEX_UNIT_PX takes the size as raw pixels, skipping the sp scaling that the
        // one-argument setTextSize applies.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxSize);
    }

    public static void setViewWidth(View view, int width) {
        // The view must already have layout params. They are changed in place and set back, which
        // makes the view request a new layout; setViewHeight works the same way.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    public static int dpToPx(float dp) {
        return ConvertUtils.dp2px(dp);
    }

    public static void setMargins(View v, int l, int t, int r, int b) {
        // The cast throws ClassCastException unless the view's layout params support margins.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.leftMargin = l;
        p.topMargin = t;
        p.rightMargin = r;
        p.bottomMargin = b;
        v.setLayoutParams(p);
    }

    public strictfp static String roundDecimal(String number, int scale) {
        // ROUND_DOWN truncates toward zero: "2.789" at scale 2 gives "2.78" and "-2.789" gives
        // "-2.78". A shorter input is padded, so "1.5" becomes "1.50".
        BigDecimal bd = new BigDecimal(number);
        return bd.setScale(scale, BigDecimal.ROUND_DOWN).toString();
    }

    //------------------ thread related

    private static ThreadPoolExecutor backgroundExecutor;

    public static void runOnNamedThread(Runnable r, final String threadName) {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, threadName);
            }
        };
        if (backgroundExecutor == null) {
            // Zero core threads, an unbounded maximum and a SynchronousQueue mean each task goes
            // to an idle thread or a new one and is never queued. Threads left idle for 60 seconds
            // end.
            backgroundExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    threadFactory);
        }
        // The factory is replaced on every call, so threadName only names threads created from
        // here on. A task that reuses an idle thread runs under that thread's earlier name.
        backgroundExecutor.setThreadFactory(threadFactory);
        backgroundExecutor.execute(r);
    }

    public static void runOnWorkThread(Runnable runnable) {
        runOnNamedThread(runnable, "app background work thread");
    }

    //------------------ api related

    public static boolean isUpdateAvailable(String tagName) {
        // Returns true only when the tag names a version strictly newer than the installed app's.
        if (tagName == null) {
            return false;
        }
        // Lowercases, then drops spaces and every 'v', so "V 1.2.3" becomes "1.2.3". The
        // full-match regex then demands dot-separated digits, so "1.2-beta" returns false.
        tagName = tagName.replaceAll(" ", "").toLowerCase().replaceAll("v", "");
        if (tagName.matches("\\d+(\\.\\d+)*?")) {
            return isVersionAtLeast(tagName, AppUtils.getAppVersionName());
        }
        return false;
    }

    public static boolean isVersionAtLeast(String testVersionName, String baseVersionName) {
        // Equal versions return false, so true means strictly newer. Segments compare as integers
        // from left to right and the first difference decides, so "1.10" beats "1.9". "1.2.1"
        // beats "1.2" through the length check below, but "1.2" against "1.2.0" returns false.
        if (testVersionName == null || baseVersionName == null) {
            return false;
        }

        String[] testSegments = testVersionName.trim().split("\\.");
        String[] baseSegments = baseVersionName.trim().split("\\.");

        for (int i = 0; i < testSegments.length && i < baseSegments.length; i++) {
            int test = Integer.parseInt(testSegments[i]);
            int base = Integer.parseInt(baseSegments[i]);
            if (test < base) {
                return false;
            } else if (test > base) {
                return true;
            }
        }

        //test version name is longer than base version name, and the first n segments are same
        if (testSegments.length > baseSegments.length) {
            return true;
        }

        return false;
    }

    /**
     * Returns the Last-Modified header in epoch milliseconds. A non-200 status, any exception and
     * a response without that header all give 0.
     */
    public static long getRemoteLastModified(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn.getLastModified();
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static DownloadTask buildDownloadTask(String url, File parentFile, String filename) {
        // Progress callbacks come at most every 30 ms, and an already completed file passes
        // without being downloaded again. Callbacks stay on the download thread, so listeners must
        // switch to the UI thread themselves.
        return new DownloadTask.Builder(url, parentFile)
                .setFilename(filename)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(true)
                .setAutoCallbackToUIThread(false)
                .build();
    }

    public static void runDownloadTask(DownloadTask task, DownloadListener listener) {
        task.execute(listener);
    }

    public static void installApk(Context context, File apk) {
        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(install);
    }

    public static void setLinearLayout(RecyclerView recyclerView, int orientation) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Replaces any layout manager with a LinearLayoutManager in the given orientation, then adds
     * one divider of dpSize converted to pixels. A colorRes of 0 keeps the paint's default colour.
     */
    public static RecyclerVItemDecoration addItemDecoration(RecyclerView recyclerView, int orientation, float dpSize, @ColorRes int colorRes) {
        CommonUtils.setLinearLayout(recyclerView, orientation);
        RecyclerVItemDecoration decoration = new RecyclerVItemDecoration(recyclerView.getContext(), orientation);
        PaintDrawable paintDrawable = new PaintDrawable();
        if (colorRes != 0)
            paintDrawable.getPaint().setColor(ContextCompat.getColor(recyclerView.getContext(), colorRes));
        int size = CommonUtils.dpToPx(dpSize);
        // The divider is sized only across the list, by height for vertical lists and by width for
        // horizontal ones. The scrollbar in that direction is hidden.
        if (orientation == LinearLayout.VERTICAL) {
            paintDrawable.setIntrinsicHeight(size);
            recyclerView.setVerticalScrollBarEnabled(false);
        }

        if (orientation == LinearLayout.HORIZONTAL) {
            paintDrawable.setIntrinsicWidth(size);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        decoration.setDivider(paintDrawable);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return decoration;
    }

    public static boolean isDestroyed(LifecycleOwner lifecycleProvider) {
        // A null owner counts as destroyed, so callers can bail out without a separate null check.
        return lifecycleProvider == null || lifecycleProvider.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }
}
