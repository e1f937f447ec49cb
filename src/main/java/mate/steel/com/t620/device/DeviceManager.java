/*
 * Drives a USB tyre-pressure device as a process-wide singleton. Commands are framed by
 * PacketBuilder and sent through the UsbDataReceiver created in connect, either as plain writes or
 * as request tasks that pair a PacketHandler (deciding which incoming packets belong to the
 * request and when it may finish) with a ByteCallback and a timeout callback. Unsolicited frames
 * arrive in onBytes, which dispatches on byte 4 and passes tyre frames to handleData. handleData
 * screens readings with checkDistortion, caches accepted ones in tyres, marks rejected positions
 * in errorPositions, posts copies on EventBus and calls completionCallback. refreshRunnable and
 * timeoutRunnable run on the main-looper handler: the first keeps sending REFRESH while a reading
 * is rejected or only slow leaks are cached, and the second reports completion when announced
 * tyres do not all arrive. connect must come first, since with no connection nothing is sent and
 * request methods get a null task.
 */
package mate.steel.com.t620.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import mate.steel.com.t620.bean.DeviceInfo;
import mate.steel.com.t620.bean.SettingBean;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.core.CommandCodes;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.core.DimensionScale;
import mate.steel.com.t620.core.HexUtils;
import mate.steel.com.t620.core.PacketBuilder;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.core.TimeLevels;
import mate.steel.com.t620.event.ObjectHolder;
import mate.steel.com.t620.event.SettingsResetEvent;
import mate.steel.com.t620.event.TyreCountEvent;
import mate.steel.com.t620.event.UnitChangedEvent;
import mate.steel.com.t620.packet.ByteCallback;
import mate.steel.com.t620.packet.PacketHandler;
import mate.steel.com.t620.transport.StateListener;
import mate.steel.com.t620.transport.StateListenerDelegate;
import mate.steel.com.t620.usb.ConnectionStateListener;
import mate.steel.com.t620.usb.ResultCallback;
import mate.steel.com.t620.usb.UsbTransferTask;
import mate.steel.com.t620.usb.UsbWriteTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 发送指令
 * 处理数据
 */

public class DeviceManager implements ByteCallback {

    /**
     * Tag passed to AppLog.log when storeTyre records a stored reading.
     */
    private static final String logTag = "a";
    /**
     * 设备连接
     */
    private UsbDataReceiver connection;

    /**
     * 已接收的轮胎数据
     */
    private TyreInfoCollection<Integer, TyreInfoBean> tyres = new TyreInfoCollection<>();


    /**
     * 是否处于标定模式
     */
    private boolean calibrating = false;

    /**
     * 设备数据返回结果处理的Handler
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 上次刷新的时间
     */
    private long lastRefreshTime = -1;

    /**
     * 刷新任务
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copy of this runnable first, so direct run() calls from handleData
            // and the delayed posting never leave two schedules queued.
            handler.removeCallbacks(this);
            // Milliseconds since the last REFRESH; lastRefreshTime starts at -1, so the first run
            // always sends.
            long advance = SystemClock.elapsedRealtime() - lastRefreshTime;
            // Rate limit: REFRESH goes out at most once per 500 ms, however often run() is called.
            if (advance >= 500) {
                lastRefreshTime = SystemClock.elapsedRealtime();
                writeBytesSilently(CommandCodes.REFRESH);
            }
            // Keeps polling only while the device is open and either some position has a rejected
            // reading or the cache holds nothing but slow leaks.
            if ((errorPositions.size() > 0 || tyres.onlyHasSlowLeak()) && isOpen()) {
                // Aligns the next run to the 500 ms interval. A run 200 ms after the last send
                // sends nothing and runs again 300 ms later. A run 700 ms after it sends and runs
                // again 500 ms later.
                handler.postDelayed(this, advance >= 500 ? 500 : 500 - advance);
            }
        }
    };
    /**
     * 定义默认值，防止判断错误导致应用崩溃
     */
    private static byte defaultCommand = (byte) 0xEF;

    /**
     * 收到0x11应答时的回调
     */
    private WeakReference<ResultCallback<Boolean>> pendingCallback;

    /**
     * 应该接收到的轮胎
     */
    private int expectedTyreCount = 0;

    /**
     * 等待轮胎全部到齐的超时Runnable,避免读胎未完成的情况
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 1200 ms after handleData last saw the announced tyre count not yet reached, so
            // completion is still reported when some tyres never arrive; each full list reading
            // cancels it first.
            notifyCompletion();
        }
    };

    /**
     * 处理结果的Callback
     */
    private ResultCallback<Boolean> completionCallback;

    /**
     * 数据失真的轮胎位置
     */
    private HashSet<Integer> errorPositions = new HashSet<>();
    /**
     * 设备信息
     */
    private DeviceInfo deviceInfo;
    /**
     * Held weakly, so a registered serial listener is not kept alive by this singleton and simply
     * stops being called once collected.
     */
    private WeakReference<ResultCallback<String>> snCallback;
    /**
     * Only set and read through setSetting and getSetting.
     */
    private SettingBean settingBean;

    /**
     * Private, so the only instance is the one created in SingletonHolder.
     */
    private DeviceManager() {
    }

    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, and class initialisation runs
         * once even when several threads make that first call together.
         */
        private static final DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //<editor-fold desc="连接、断开设备相关">

    /**
     * 接入设备
     *
     * @param context 上下文
     */
    public void connect(Context context, final String action, final StateListener stateListener, ConnectionStateListener connectionStateListener, boolean autoReconnect) {
        // Each call replaces connection with a new receiver. The delegate adjusts this manager's
        // state before forwarding each event to the caller's StateListener.
        connection = new UsbDataReceiver(context, action, new StateListenerDelegate(stateListener) {
            @Override
            public void onConnected() {
                // Device info from an earlier link is dropped before listeners hear of the
                // connection, so getDeviceSn returns an empty string until new info arrives.
                resetDeviceInfo();
                super.onConnected();
            }

            @Override
            public void onDisconnected() {
                // A disconnect drops every cached tyre, mark and expected count, and stops
                // polling unless a slow leak is still cached.
                errorPositions.clear();
                tyres.clear();
                stopRefreshIfIdle();
                expectedTyreCount = 0;
                super.onDisconnected();
            }
        }, connectionStateListener, autoReconnect);
    }

    /**
     * 查询当前设备状态
     *
     * @param callback 回调
     */
    public void queryStatus(ResultCallback<Boolean> callback) {
        // Status query with a one-second timeout and no completion callback; the returned task is
        // discarded.
        sendStatusCommand(callback, 1000, null);
    }

    /**
     * 发送设备状态指令
     *
     * @param callback 回调
     * @param timeout  超时时间
     */
    public UsbTransferTask sendStatusCommand(final ResultCallback<Boolean> callback, int timeout, ResultCallback<Boolean> onCompletionCallback) {
        // Without a callback the status command is only queued as a plain write, no reply is
        // awaited, and null is returned.
        if (callback == null) {
            final UsbWriteTask task = writeBytes(CommandCodes.STATUS);
            if (task != null) {
                task.enqueue();
            }
            return null;
        }

        // 指令回调监听
        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Any reply carrying the status command code satisfies the request; the payload is
                // not checked.
                return getCommandCode(data) == CommandCodes.STATUS[0];
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (bytes != null && callback != null) {
                    // Any matched reply counts as success.
                    callback.onResult(true);
                }
            }
        };
        UsbTransferTask task = sendRequest(CommandCodes.STATUS, handler, byteCallback);
        // A missing task or a closed device reports false at once instead of waiting for a
        // timeout.
        if (task != null && isOpen()) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    // Acts only when the timeout callback is given true, turning that timeout into
                    // a false result.
                    if (data && callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            // onCompletionCallback is handed to the task as given and may be null.
            task.setCompletionCallback(onCompletionCallback);
            task.setTimeout(timeout);
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }

        return task;
    }

    /**
     * 发送报警指令
     *
     * @param callback 回调
     */
    public void sendAlarmCommand(final ResultCallback<Boolean> callback) {
        // With no callback the alarm command is written directly and no reply is awaited;
        // handleData uses this path when a tyre state is non-zero.
        if (callback == null) {
            writeBytesSilently(CommandCodes.ALARM);
            return;
        }

        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                return getCommandCode(data) == CommandCodes.ALARM[0];
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (bytes != null && callback != null) {
                    // The result is true only when byte 5 of the reply is 0xAA; any other value
                    // there gives false.
                    callback.onResult(bytes[5] == ((byte) 0xAA));
                }
            }
        };
        UsbTransferTask task = sendRequest(CommandCodes.ALARM, handler, byteCallback);
        if (task != null && isOpen()) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data && callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            task.setTimeout(1000L);
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * 发送握手指令(关闭设备报警声)，设备应答0x11时回调
     *
     * @param callback 回调，弱引用保存
     */
    public void sendHandshake(ResultCallback<Boolean> callback) {
        // Only one handshake listener is pending at a time, so a second call replaces the first.
        // onBytes fires it on a reply with code 0x11 and then clears it.
        pendingCallback = callback == null ? null : new WeakReference<>(callback);
        // The handshake is written directly, not as a request task, so no timeout applies and the
        // callback fires only if such a reply arrives.
        writeBytesSilently(CommandCodes.HANDSHAKE);
    }

    /**
     * 打开设备
     *
     * @return 是否已打开
     */
    public boolean open() {
        // False when connect has not been called yet.
        return connection == null ? false : connection.open();
    }

    /**
     * 关闭设备
     *
     * @return 是否已关闭
     */
    public boolean close() {
        // With no connection, the device counts as closed.
        return connection == null ? true : connection.close();
    }

    /**
     * 设备是否处于开启
     *
     * @return 设备是否处于开启状态
     */
    public boolean isOpen() {
        // Without a receiver the device counts as not open. Most request methods check this before
        // arming a timeout and otherwise report failure at once.
        return connection == null ? false : connection.isOpen();
    }

    /**
     * 与设备断开
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        // Releases the receiver but keeps the reference, so later calls still go to the released
        // receiver rather than taking the null branches.
        connection.release();
    }

    //</editor-fold>

    //<editor-fold desc="发送基础数据">

    /**
     * 发送数据,不需要应答
     *
     * @param commandCode 数据内容
     */
    private UsbWriteTask writeBytes(byte[] commandCode) {
        // Frames the command and returns a write task that has not been sent; the caller must call
        // enqueue for anything to be written.
        byte[] frame = PacketBuilder.buildFrame(commandCode);
        return writeForReply(frame);
    }

    /**
     * 创建带应答回调的发送请求监听
     *
     * @param commandCode   发送数据
     * @param packetHandler 数据过滤器，判断该数据是哪方面的数据
     * @param byteCallback  数据接收回调
     */
    private UsbTransferTask sendRequest(byte[] commandCode, PacketHandler packetHandler, ByteCallback byteCallback) {
        // Frames the command before registering it with the reply matcher, so sendRequestAsync
        // always receives a full frame.
        byte[] frame = PacketBuilder.buildFrame(commandCode);
        return sendRequestAsync(frame, packetHandler, byteCallback);
    }

    /**
     * 发送指令，需要判断回复
     *
     * @param commandCode 指令
     */
    private UsbWriteTask writeForReply(byte[] commandCode) {
        if (connection != null) {
            // Only creates the task; bytes go out when the caller enqueues it.
            return connection.newWriteRequest(commandCode);
        }
        return null;
    }

    /**
     * 发送指令，不需要判断回复
     *
     * @param commandCode 指令
     */
    private void writeBytesSilently(byte[] commandCode) {
        // Written straight to the receiver with no task, reply matching or timeout. A null command
        // or a missing connection is ignored.
        if (connection != null && commandCode != null) {
            connection.writeDirect(PacketBuilder.buildFrame(commandCode));
        }
    }

    /**
     * 发送异步查询请求
     *
     * @param commandCode   指令
     * @param packetHandler 数据过滤器，判断该数据是哪方面的数据
     * @param byteCallback  数据接收回调
     */
    private UsbTransferTask sendRequestAsync(byte[] commandCode, PacketHandler packetHandler, ByteCallback byteCallback) {
        if (connection != null) {
            // Hands the frame, the matcher and the callback to the receiver, which returns the
            // task that callers then configure with timeouts and timeout callbacks.
            return connection.receive(commandCode, packetHandler, byteCallback);
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="所有轮胎相关">

    /**
     * 依次读取指定的轮胎
     *
     * @param existing  已有的轮胎
     * @param onSuccess 完成回调
     */
    public Disposable readAllTyres(final HashMap<Integer, TyreInfoBean> existing, final Consumer<HashMap<Integer, TyreInfoBean>> onSuccess) {
        // Positions run from 1 to 4. With a non-empty existing map only the positions it lacks are
        // read; with a null or empty map all four are read.
        int[] positions = null;
        if (existing != null && existing.size() > 0) {
            ArrayList<Integer> needReadPositions = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                if (existing.get(i) == null) {
                    needReadPositions.add(i);
                }
            }
            // Nothing is missing, so the caller's map is delivered synchronously and no Disposable
            // is returned.
            if (needReadPositions.size() <= 0) {
                try {
                    if (onSuccess != null) {
                        onSuccess.accept(existing);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            // Example: existing holds positions 1 and 3, so positions becomes {2, 4}.
            positions = new int[needReadPositions.size()];
            for (int i = 0; i < needReadPositions.size(); i++) {
                positions[i] = needReadPositions.get(i);
            }
        } else {
            positions = new int[4];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = i + 1;
            }
        }
        if (positions.length < 1) {
            return null;
        }
        // Up to three tries per position. specialDistrust is on only when the caller passes this
        // manager's own tyre cache, so readings are then screened against the cached values.
        return readTyresSequence(positions, 3, new Consumer<HashMap<Integer, TyreInfoBean>>() {
            @Override
            public void accept(HashMap<Integer, TyreInfoBean> tyreInfoHashMap) throws Exception {
                if (tyreInfoHashMap != null && tyreInfoHashMap.size() > 0 && existing != null) {
                    // New readings are merged into the caller's map, overwriting by position.
                    // Without a map, the readings themselves are passed on.
                    existing.putAll(tyreInfoHashMap);
                }
                if (onSuccess != null) {
                    // With an existing map the caller gets that map back, merged. Otherwise it
                    // gets the results map, which is empty when every position failed.
                    onSuccess.accept(existing != null ? existing : tyreInfoHashMap);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On error only the stack trace is printed and onSuccess is not called.
                throwable.printStackTrace();
            }
        }, existing == tyres);
    }

    /**
     * 依次同步读取指定的轮胎
     *
     * @param positions       读取的位置数组
     * @param maxTryCount     失败时最多尝试的次数
     * @param onSuccess       正常完成的回调
     * @param onFailed        失败的回调
     * @param specialDistrust 特殊失真处理
     */
    private Disposable readTyresSequence(final int[] positions, final int maxTryCount, final Consumer<HashMap<Integer, TyreInfoBean>> onSuccess, Consumer<Throwable> onFailed,
                                         final boolean specialDistrust) {
        // 结果数据保存
        final HashMap<Integer, TyreInfoBean> results = new HashMap<>();
        // Returns null without reading when the device is closed or no positions are given.
        if (positions == null || !isOpen()) {
            return null;
        }
        final int count = positions.length;
        if (count < 1) {
            return null;
        }
        // Reads positions strictly one after another: each flatMap stores the tyre emitted by the
        // previous read and then starts the next read, so at most five positions are read. Trace
        // for {2, 4}: read 2; the first flatMap stores tyre 2 and reads 4; the later flatMaps pass
        // tyre 4 through; doOnNext stores it; map emits results.
        return readTyreOnce(positions[0], maxTryCount)
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 2) {
                            // Placeholders with position -1, produced by reads that gave up, are
                            // never stored.
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                // With specialDistrust a reading is kept only when checkDistortion
                                // returns 1, that is, when it deviates from the cached tyre for at
                                // least the second time. Unchanged tyres, leaks, new sensors and
                                // positions with no cached tyre score 0 and are dropped. The call
                                // also bumps the deviation counters on the cached bean.
                                if (specialDistrust) {
                                    if (checkDistortion(tyreInfoBean) > 0) {
                                        results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return readTyreOnce(positions[1], maxTryCount);
                        }
                        // Fewer positions than this step needs: the last reading passes through
                        // unchanged for doOnNext to store.
                        return Observable.just(tyreInfoBean);
                    }
                })
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 3) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (specialDistrust) {
                                    if (checkDistortion(tyreInfoBean) > 0) {
                                        results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return readTyreOnce(positions[2], maxTryCount);
                        }
                        return Observable.just(tyreInfoBean);
                    }
                })
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 4) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (specialDistrust) {
                                    if (checkDistortion(tyreInfoBean) > 0) {
                                        results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return readTyreOnce(positions[3], maxTryCount);
                        }
                        return Observable.just(tyreInfoBean);
                    }
                })
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        // This step reads a fifth position and is reached only when positions has
                        // five or more entries; entries after the fifth are never read.
                        if (count >= 5) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (specialDistrust) {
                                    if (checkDistortion(tyreInfoBean) > 0) {
                                        results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return readTyreOnce(positions[4], maxTryCount);
                        }
                        return Observable.just(tyreInfoBean);
                    }
                })
                .doOnNext(new Consumer<TyreInfoBean>() {
                    @Override
                    public void accept(TyreInfoBean tyreInfoBean) throws Exception {
                        // Stores the reading from the final read, which none of the flatMaps above
                        // gets to see.
                        if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                            if (specialDistrust) {
                                if (checkDistortion(tyreInfoBean) > 0) {
                                    results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            } else {
                                results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<TyreInfoBean, HashMap<Integer, TyreInfoBean>>() {
                    @Override
                    public HashMap<Integer, TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        // Emits the same results map that the steps filled. Each read emits
                        // exactly one item, so onSuccess runs once, on the main thread.
                        return results;
                    }
                })
                .subscribe(onSuccess, onFailed);
    }

    /**
     * 读取一个轮胎，未读到时将自动重试
     *
     * @param position   单个轮胎的位置
     * @param maxTryCount 最多尝试次数
     * @return 单个轮胎的对象
     */
    private Observable<TyreInfoBean> readTyreOnce(final int position, final int maxTryCount) {
        // retry resubscribes this same ObservableOnSubscribe instance, so its count field carries
        // the try number across retries. Each readTyreOnce call creates a fresh instance that
        // starts at 1.
        return Observable.create(new ObservableOnSubscribe<TyreInfoBean>() {
            int count = 1;

            @Override
            public synchronized void subscribe(final ObservableEmitter<TyreInfoBean> e) throws Exception {
                if (e.isDisposed()) {
                    return;
                }

                // Each subscription sends one read request; the reply or the failure arrives
                // through the two callbacks below.
                sendReadTyre(position, new ResultCallback<TyreInfoBean>() {
                    @Override
                    public synchronized void onResult(TyreInfoBean data) {
                        // Results that arrive after the subscriber has gone are dropped.
                        if (e.isDisposed()) {
                            return;
                        }
                        if (data != null) {
                            e.onNext(data);
                            e.onComplete();
                        } else { // 尝试次数是否达到上限
                            // After maxTryCount null replies, a placeholder with position -1 is
                            // emitted instead of an error, so the outer sequence moves on to the
                            // next position. With maxTryCount 3, attempts 1 and 2 retry and attempt
                            // 3 emits the placeholder.
                            if (count >= maxTryCount) {
                                TyreInfoBean tyreInfoBean = new TyreInfoBean();
                                tyreInfoBean.setPosition(-1);
                                e.onNext(tyreInfoBean);
                                e.onComplete();
                            } else { // 执行切换Rx线程的Error和重试
                                // The NullPointerException is the retry signal recognised by the
                                // predicate below. tryOnError does not raise an
                                // undeliverable-error report if the emitter has already ended.
                                e.tryOnError(new NullPointerException());
                                count++;
                            }
                        }
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean data) {
                        // The error path is taken when no request could be made or the reply
                        // carried no tyre. It gives up at once with a -1 placeholder and is never
                        // retried.
                        TyreInfoBean tyreInfoBean = new TyreInfoBean();
                        tyreInfoBean.setPosition(-1);
                        e.onNext(tyreInfoBean);
                        e.onComplete();
                    }
                });
            }
        })
                .observeOn(Schedulers.io())
                .retry(new BiPredicate<Integer, Throwable>() {
                    @Override
                    public boolean test(Integer integer, Throwable throwable) throws Exception {
                        // Resubscribes only on the NullPointerException signal. With maxTryCount 3
                        // the predicate sees retries 1 and 2 only, because the third null reply
                        // already emits the placeholder.
                        return integer < maxTryCount + 1 && throwable instanceof NullPointerException;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * 发送读取单项轮胎的指令
     *
     * @param position      轮胎位置
     * @param beanCallback  轮胎结果回调
     * @param errorCallback 未读到轮胎时的回调
     */
    private UsbTransferTask sendReadTyre(final int position, final ResultCallback<TyreInfoBean> beanCallback, final ResultCallback<Boolean> errorCallback) {
        ByteCallback callback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                // A reply of at least 14 bytes whose byte 5 is not 0xFF carries a tyre, and the 8
                // bytes from offset 5 begin with the position byte. A shorter reply, or 0xFF in
                // byte 5, goes to errorCallback.
                if (bytes.length >= 14 && bytes[5] != -1 && beanCallback != null) {
                    byte[] tyrePack = new byte[8];
                    System.arraycopy(bytes, 5, tyrePack, 0, tyrePack.length);
                    beanCallback.onResult(parseTyreInfo(tyrePack));
                } else if (errorCallback != null) {
                    errorCallback.onResult(true);
                }
            }
        };

        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Accepts read replies for this position and the 0xFF reply, so a reply for
                // another position never completes this request.
                return getCommandCode(data) == CommandCodes.READ_TYRE[0] && (data[5] == (byte) position || data[5] == -1);
            }
        };
        // The frame carries the position after the read command code. beanCallback doubles as the
        // timeout callback with a null result, which readTyreOnce counts as a failed try and
        // retries.
        UsbTransferTask task = sendRequestWithCallback(new byte[]{CommandCodes.READ_TYRE[0], (byte) position}, handler, callback, beanCallback, null);
        if (task != null && isOpen()) {
            task.setTimeout(1000L);
        } else {
            if (errorCallback != null) {
                errorCallback.onResult(true);
            }
        }
        return task;
    }

    /**
     * 发送附带单例结果回调的请求
     *
     * @param commandCode  指令code
     * @param handler      数据接收拦截
     * @param byteCallback 数据回调
     * @param callback     线程结束回调
     * @param result       线程回调值
     * @param <T>          回调值类型
     */
    private <T> UsbTransferTask sendRequestWithCallback(byte[] commandCode, PacketHandler handler, ByteCallback byteCallback, final ResultCallback<T> callback, final T result) {
        UsbTransferTask task = sendRequest(commandCode, handler, byteCallback);
        // No timeout callback is attached when the device is closed or no callback is given.
        if (task != null && isOpen() && callback != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    // On a true timeout signal the caller's callback receives the fixed result
                    // value, which is null for sendReadTyre.
                    if (data) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                }
            });
        }
        return task;
    }

    /**
     * 发送读取胎压列表的指令
     */
    public void requestTyreList() {
        PacketHandler handler = new PacketHandler() {
            // Counts taken from the replies: expectedCount from byte 6 of the 8-byte header, and
            // receivedCount from each reply of 15 bytes or more.
            private int expectedCount = 0;
            private int receivedCount = 0;

            @Override
            public boolean handlePacket(byte[] data) {
                // 避免非查询胎压列表的返回值
                if (getCommandCode(data) == CommandCodes.READ_TYRE[0] && data[5] == CommandCodes.READ_TYRE[1]) {
                    if (data.length == 8) {
                        expectedCount = data[6] & 0xFF;
                    } else if (data.length >= 15) {
                        receivedCount++;
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean canPost() {
                // The request may finish once all announced tyres have come in, or while no
                // positive count has been seen. Before the header arrives expectedCount is 0, so
                // this is already true. Example: with a header count of 3, it turns true after the
                // third tyre reply.
                return receivedCount >= expectedCount || expectedCount <= 0;
            }
        };

        // No byte callback is given: this request only matches the list exchange and sets its
        // timeout, and the replies are not parsed here.
        UsbTransferTask task = sendRequest(CommandCodes.READ_TYRE, handler, null);
        if (task != null) {
            task.setTimeout(1000L);
        }
    }

    /**
     * Returns the live cache, not a copy; handleData and storeTyre change it in place.
     */
    public TyreInfoCollection<Integer, TyreInfoBean> getTyres() {
        return tyres;
    }

    //</editor-fold>

    //<editor-fold desc="读写设置相关">

    /**
     * 读取设置
     *
     * @param callback 回调
     */
    public void readSettings(final ResultCallback<SettingBean> callback) {
        // Without a callback the settings query is only queued as a write.
        if (callback == null) {
            final UsbWriteTask task = writeBytes(CommandCodes.SETTINGS);
            if (task != null) {
                task.enqueue();
            }
            return;
        }

        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // A reply must repeat both command bytes, with the second one in byte 5.
                return getCommandCode(data) == CommandCodes.SETTINGS[0]
                        && data[5] == CommandCodes.SETTINGS[1];
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (callback != null) {
                    // parseSettings returns null for replies shorter than 18 bytes, so the
                    // callback can receive null even for a matched reply.
                    callback.onResult(parseSettings(bytes));
                }
            }
        };
        UsbTransferTask task = sendRequest(CommandCodes.SETTINGS, handler, byteCallback);
        if (task != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        if (callback != null) {
                            // A timeout also reports null, the same as an unreadable reply.
                            callback.onResult(null);
                        }
                    }
                }
            });
            task.setTimeout(1000L);
        }
    }

    /**
     * 发送设置参数指令
     *
     * @param maxAirValue 气压上限
     * @param minAirValue 气压下限
     * @param tpValue     温度上限
     * @param callback    回调
     */
    public void sendSettings(int maxAirValue, int minAirValue, int tpValue, final ResultCallback<Boolean> callback) {
        // Whether a request was created is not passed back; the result of sendSettingsBytes is
        // dropped.
        sendSettingsBytes(maxAirValue, minAirValue, tpValue, callback);
    }

    /**
     * 组装并发送设置参数，温度上限加50偏移后写入
     *
     * @param maxAirValue 气压上限
     * @param minAirValue 气压下限
     * @param tpValue     温度上限
     * @param callback    回调
     * @return 是否已发送
     */
    private boolean sendSettingsBytes(int maxAirValue, int minAirValue, int tpValue, final ResultCallback<Boolean> callback) {
        //发送指令
        // The layout is the two command bytes, max and min, max and min again, six zero bytes,
        // then temperature plus 50. Each value is cut to its low 8 bits, so temperatures above 205
        // wrap. The reset values 33, 17 and 80 are sent as 33, 17 and 130.
        byte[] values = new byte[]{CommandCodes.SETTINGS[0], CommandCodes.SETTINGS[1], (byte) maxAirValue, (byte) minAirValue,
                (byte) maxAirValue, (byte) minAirValue,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) (tpValue + 50)};
        // The bytes go through sendCheckedCommand, so true means only that a request or write was
        // created, not that the device accepted the values.
        return sendCheckedCommand(values, callback);
    }

    /**
     * 一键复位,重置参数
     *
     * @param callback 回调
     */
    public void resetSettings(final ResultCallback<Boolean> callback) {
        // setAirUnit also posts a UnitChangedEvent and calls completionCallback.
        setAirUnit("Bar");
        // Local preferences change before the device is written and stay changed even when no
        // write can be made.
        AppSettings.setShowTime(TimeLevels.LEVELS[2]);
        AppSettings.setAlarmSoundOpen(true);
        // The cache is cleared as soon as a request or write exists, before any reply, so a later
        // failed reply still leaves the cache empty.
        if (sendSettingsBytes(33, 17, 80, callback)) {
            errorPositions.clear();
            tyres.clear();
            stopRefreshIfIdle();
            EventBus.getDefault().post(new SettingsResetEvent());
        }
    }

    /**
     * 发送检查指令
     *
     * @param data     指令内容
     * @param callback 回调
     */
    private boolean sendCheckedCommand(byte[] data, final ResultCallback<Boolean> callback) {
        boolean success = false;
        // No callback means a plain queued write; the return value only says whether a connection
        // existed to create it.
        if (callback == null) {
            UsbWriteTask task = writeBytes(data);
            if (task != null) {
                task.enqueue();
            }
            return task != null;
        }

        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Matched on the settings command code and 0xAA in byte 5, whatever bytes were
                // sent.
                return getCommandCode(data) == CommandCodes.SETTINGS[0] && data[5] == (byte) 0xAA;
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        };
        UsbTransferTask task = sendRequest(data, handler, byteCallback);
        if (task != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
            });
            task.setTimeout(1000L);
            // True means the request task exists, not that the device replied.
            success = true;
        }
        return success;
    }

    //</editor-fold>

    //<editor-fold desc="读胎">

    /**
     * 从机同步
     *
     * @param callback 回调
     */
    public UsbTransferTask sendSyncCommand(final ResultCallback<Boolean> callback) {
        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Only a sync reply with 0xFF in byte 5 counts as success; a timeout reports
                // false.
                return getCommandCode(data) == CommandCodes.SYNC[0] && data[5] == (byte) 0xFF;
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        };
        final UsbTransferTask task = sendRequest(CommandCodes.SYNC, handler, byteCallback);
        if (task != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
            });
            task.setTimeout(1000L);
        }
        // Returned so the caller can keep the task; null when no connection exists.
        return task;
    }

    /**
     * 读取全部轮胎的状态(读胎)
     *
     * @param resultCallback 结果的回调
     * @param ackCallback    ACK触发时的回调
     * @param progressCallback    进度回调，用于轮胎个数结果
     * @param errorCallback  结束时候的回调
     */
    public UsbTransferTask readAllTyresWithStatus(final ResultCallback<HashMap<Integer, TyreInfoBean>> resultCallback,
                                                  final ResultCallback<Boolean> ackCallback,
                                                  final ResultCallback<Boolean> progressCallback,
                                                  final ResultCallback<Boolean> errorCallback) {
        // Collects every tyre reported in this exchange, keyed by position. The same map object is
        // delivered each time, so a holder of an earlier delivery also sees later additions.
        final HashMap<Integer, TyreInfoBean> results = new HashMap<>();
        PacketHandler packetHandler = new PacketHandler() {
            // expectedCount starts at -1, so receivedCount 0 cannot equal it before the 8-byte
            // header arrives.
            private int expectedCount = -1;
            private boolean done = false;
            int receivedCount = 0;

            @Override
            public boolean handlePacket(byte[] data) {
                // Accepts calibrate replies whose byte 5 is the second command byte, 0xFF or 0xAA.
                boolean match = getCommandCode(data) == CommandCodes.CALIBRATE[0] && (data[5] == CommandCodes.CALIBRATE[1] || data[5] == -1 || data[5] == (byte) 0xAA);
                if (match) {
                    // 0xFF ends the exchange. An 8-byte header sets the count and ends the
                    // exchange when that count is zero. Each 15-byte tyre reply is counted.
                    if (data[5] == -1) {
                        done = true;
                    } else if (data.length == 8) {
                        expectedCount = data[6] & 0xFF;
                        if (expectedCount <= 0) {
                            done = true;
                        }
                    } else if (data.length == 15) {
                        receivedCount++;
                    }
                    // Example: a header with count 2, then two tyre replies; the second makes
                    // receivedCount equal 2, and canPost turns true.
                    if (receivedCount == expectedCount) {
                        done = true;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean canPost() {
                return done;
            }
        };

        ByteCallback callback = new ByteCallback() {
            // Tyre count announced by the header; 0 until the header arrives.
            private int count = 0;

            private Handler postHandler = new Handler(Looper.getMainLooper());

            // Debounce: each call cancels the pending delivery and schedules a new one 1 s later,
            // so results are delivered once replies pause for a second.
            private void postResult() {
                postHandler.removeCallbacksAndMessages(null);
                postHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCallback != null) {
                            resultCallback.onResult(results);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onBytes(byte[] t) {
                // A reply with 0xAA in byte 5 sets calibrating and calls ackCallback. handleData
                // clears the cache when it next sees a header while calibrating.
                if (t[5] == (byte) 0xAA) {
                    calibrating = true;
                    if (ackCallback != null) {
                        ackCallback.onResult(true);
                    }
                    return;
                }
                if (t.length == 15) {
                    byte[] tyrePack = new byte[8];
                    // Tyre data starts at offset 6 here because byte 5 holds the sub-code; the 8
                    // bytes begin with the position.
                    System.arraycopy(t, 6, tyrePack, 0, tyrePack.length);
                    TyreInfoBean tyreInfoBean = parseTyreInfo(tyrePack);
                    results.put(tyreInfoBean.getPosition(), tyreInfoBean);
                    if (progressCallback != null) {
                        progressCallback.onResult(true);
                    }
                    postResult();
                } else if (t.length == 8) {
                    count = t[6] & 0xFF;
                    if (progressCallback != null) {
                        // progressCallback gets false for a header that announces zero tyres.
                        progressCallback.onResult(count > 0);
                    }
                    postResult();
                }
                // Delivers at once when the map reaches the announced count, cancelling the
                // debounce. A repeated position overwrites its entry and does not raise the size.
                // With count 0 and no tyres yet, any matched reply delivers an empty map at once;
                // a tyre that arrives before any header is left to the debounce.
                if (results.size() == count) {
                    postHandler.removeCallbacksAndMessages(null);
                    if (resultCallback != null) {
                        resultCallback.onResult(results);
                    }
                }
            }
        };

        UsbTransferTask task = sendRequest(CommandCodes.CALIBRATE, packetHandler, callback);
        if (task != null && isOpen()) {

            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    // calibrating is cleared on every timeout callback, whatever flag it is given.
                    calibrating = false;
                    // On a true timeout after three minutes, the tyres gathered so far are
                    // delivered and errorCallback fires, even if results were already delivered
                    // earlier.
                    if (data) {
                        if (resultCallback != null) {
                            resultCallback.onResult(results);
                        }
                        if (errorCallback != null) {
                            errorCallback.onResult(true);
                        }
                    }
                }
            });
            task.setTimeout(3 * 60 * 1000L);
        }
        return task;
    }

    /**
     * 读取单个轮胎(读胎)
     *
     * @param beanCallback 单个轮胎结果回调
     * @param ackCallback  ACK触发时的回调
     * @param errorCallback  结束时候的回调
     */
    public UsbTransferTask readSingleTyre(final int position, final ResultCallback<TyreInfoBean> beanCallback,
                                          final ResultCallback<Boolean> ackCallback, final ResultCallback<Boolean> errorCallback) {

        PacketHandler packetHandler = new PacketHandler() {
            boolean done = false;

            @Override
            public boolean handlePacket(byte[] data) {
                // Accepts replies for this position, 0xFF or 0xAA.
                boolean match = getCommandCode(data) == CommandCodes.CALIBRATE[0] && (data[5] == (byte) position || data[5] == -1 || data[5] == (byte) 0xAA);
                if (match) {
                    // Only the tyre reply or 0xFF lets the request finish; 0xAA on its own keeps
                    // it open.
                    if (data[5] == (byte) position || data[5] == -1) {
                        done = true;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean canPost() {
                return done;
            }
        };

        ByteCallback callback = new ByteCallback() {
            @Override
            public void onBytes(byte[] t) {
                // A tyre reply of 14 bytes or more for this position is parsed from offset 5. A
                // 0xFF reply finishes the request without calling either callback.
                if (t.length >= 14 && t[5] == (byte) position) {
                    byte[] tyrePack = new byte[8];
                    System.arraycopy(t, 5, tyrePack, 0, tyrePack.length);
                    TyreInfoBean tyreInfoBean = parseTyreInfo(tyrePack);
                    if (beanCallback != null) {
                        beanCallback.onResult(tyreInfoBean);
                    }
                } else if (t[5] == (byte) 0xAA) {
                    calibrating = true;
                    if (ackCallback != null) {
                        ackCallback.onResult(true);
                    }
                }
            }
        };

        // The frame carries the position after the calibrate command code.
        UsbTransferTask task = sendRequest(new byte[]{CommandCodes.CALIBRATE[0], (byte) position}, packetHandler, callback);
        if (task != null) {

            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        // Here calibrating is cleared only on a true timeout, and beanCallback
                        // then gets null before errorCallback fires.
                        calibrating = false;
                        if (beanCallback != null) {
                            beanCallback.onResult(null);
                        }
                        if (errorCallback != null) {
                            errorCallback.onResult(true);
                        }
                    }
                }
            });
            task.setTimeout(3 * 60 * 1000L);
        }
        return task;
    }

    //</editor-fold>

    //<editor-fold desc="配对">

    /**
     * 发送配对指令
     *
     * @param position    配对轮胎的位置
     * @param automaticId 配对类型
     * @param callback    回调
     */
    public UsbTransferTask sendPairCommand(final int position, int automaticId, final ResultCallback<Boolean> callback) {
        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Success needs a reply with code 0x69 and 0xAA in byte 5; a timeout reports
                // false.
                return getCommandCode(data) == 0x69 && data[5] == (byte) 0xAA;
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        };

        // The frame is 0x69, the position, then automaticId, each cut to one byte.
        UsbTransferTask task = sendRequest(new byte[]{0x69, (byte) position, (byte) automaticId}, handler,
                byteCallback);
        if (task != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
            });
            task.setTimeout(1000L);
        }
        return task;
    }

    //</editor-fold>

    //<editor-fold desc="获取胎压相关">

    /**
     * 发送读取胎压列表的指令
     *
     * @param callback 回调
     */
    public void requestTyreList(final ResultCallback<Boolean> callback) {
        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Matched on the code of TYRE_LIST and 0xAA in byte 5; any tyre data in the reply
                // is not read here.
                return getCommandCode(data) == CommandCodes.TYRE_LIST[0] && data[5] == (byte) 0xAA;
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        };
        UsbTransferTask task = sendRequest(CommandCodes.TYRE_LIST, handler, byteCallback);
        if (task != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
            });
            task.setTimeout(1000L);
        }
    }

    //</editor-fold>

    //<editor-fold desc="sn相关">

    /**
     * 读取设备信息
     *
     * @param callback 回调
     */
    public void readDeviceInfo(final ResultCallback<DeviceInfo> callback) {
        PacketHandler handler = new PacketHandler() {
            @Override
            public boolean handlePacket(byte[] data) {
                // Any reply with the device-info code completes the request.
                return getCommandCode(data) == CommandCodes.DEVICE_INFO[0];
            }
        };
        ByteCallback byteCallback = new ByteCallback() {
            @Override
            public void onBytes(byte[] bytes) {
                if (callback != null) {
                    // This path only passes the parsed info to the callback; the cached deviceInfo
                    // and the saved serial are updated in onBytes under code 0x67.
                    callback.onResult(DeviceInfo.getDeviceInfo(bytes));
                }
            }
        };
        UsbTransferTask task = sendRequest(CommandCodes.DEVICE_INFO, handler, byteCallback);
        if (task != null) {
            task.setTimeoutCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data) {
                    if (data) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                }
            });
            task.setTimeout(1000L);
        }
    }

    /**
     * 获取设备sn号，此优先在连接后获取到
     *
     * @return sn号
     */
    public String getDeviceSn() {
        // Empty string when no info has arrived since the last connect, or when the info has no
        // serial.
        return deviceInfo != null && deviceInfo.devSn != null ? deviceInfo.devSn : "";
    }

    /**
     * 获取之前保存的sn号
     *
     * @return 获取返回的sn号
     */
    public static String loadSavedDeviceSn() {
        // Reads the serial that onBytes stores under the same key; unlike getDeviceSn, it is not
        // cleared on connect.
        return SpUtils.getString("PER_KEY_DEV_SN", "");
    }

    /**
     * @param snCallback sn回调
     */
    public void setSnCallback(ResultCallback<String> snCallback) {
        if (snCallback == null) {
            this.snCallback = null;
        } else {
            // Held weakly, so registering does not keep the listener alive.
            this.snCallback = new WeakReference<>(snCallback);
        }
    }

    /**
     * 通知返回sn改变了
     *
     * @param sn 改变过后的sn号
     */
    private void notifySn(String sn) {
        // Nothing happens when no listener is set or it has been collected.
        if (snCallback != null && snCallback.get() != null) {
            snCallback.get().onResult(sn);
        }
    }

    //</editor-fold>

    //<editor-fold desc="设备数据接收">

    /**
     * 重置设备的信息
     */
    private void resetDeviceInfo() {
        deviceInfo = null;
        AppLog.setDeviceInfo(null);
    }

    /**
     * 设置设备处理结束通知
     *
     * @param callback 回调
     */
    public void setCompletionCallback(ResultCallback<Boolean> callback) {
        // A single strong slot: a later call replaces the listener and null removes it. It is
        // called from handleData, storeTyre, timeoutRunnable and the unit setters.
        completionCallback = callback;
    }

    /**
     * 通知外部处理结束了
     */
    private void notifyCompletion() {
        if (completionCallback != null) {
            completionCallback.onResult(true);
        }
    }

    @Override
    public void onBytes(byte[] data) {
        // Dispatches unsolicited frames on the code in byte 4; frames shorter than 6 bytes get
        // defaultCommand and fall to the default case.
        byte code = getCommandCode(data);
        switch (code) {
            case 0x11:
                // The handshake listener fires at most once. If it has already been collected, the
                // reference is left in place and ignored.
                if (pendingCallback != null) {
                    if (pendingCallback.get() != null) {
                        pendingCallback.get().onResult(true);
                        pendingCallback = null;
                    }
                }
                break;
            case 0x63://读胎和获取胎压列表返回
                handleData(data);
                break;
            case 0x62:
                break;
            case 0x67:
                // 读取deviceinfo
                String sn = "";
                // This local variable hides the field; the field is replaced only when parsing
                // succeeds.
                DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(data);
                DeviceInfo previousDeviceInfo = this.deviceInfo;

                if (deviceInfo != null) {
                    this.deviceInfo = deviceInfo;
                    AppLog.setDeviceInfo(this.deviceInfo);
                    if (!TextUtils.isEmpty(deviceInfo.devSn)) {
                        sn = deviceInfo.devSn;
                        // A non-empty serial is stored for loadSavedDeviceSn.
                        SpUtils.putString("PER_KEY_DEV_SN", deviceInfo.devSn);
                    }
                }
                // The listener is told only when the serial differs from the previous info's. With
                // no previous info it is always told, even of an empty serial, and a failed parse
                // after a known serial reports an empty one.
                if (previousDeviceInfo != null && sn.equals(previousDeviceInfo.devSn)) {
                    break;
                }
                // sn 变化了
                notifySn(sn);
                break;
            default:
                break;
        }
    }

    private byte getCommandCode(byte[] data) {
        if (data != null && data.length >= 6) {
            // Byte 4 holds the command code in every frame handled here.
            return data[4];
        } else {
            return defaultCommand;
        }
    }

    /**
     * 处理TPMS的返回数据
     */
    public void handleData(byte[] data) {
        // Byte 4 must be 0x63, and byte 5 selects the form. A 0 with 15 or more bytes is a list
        // tyre, and a 0 with 8 bytes is the count header. Any other value except 0xFF and 0xAA,
        // with 14 or more bytes, is a single tyre whose byte 5 is its position.
        int dataOffset = 5;
        byte[] tyrePack = new byte[8];
        if (data == null || data[4] != 0x63 || data.length < dataOffset + 2) {
            return;
        }
        byte code = data[dataOffset];
        if (code == 0x00) {
            if (data.length >= 15) {
                // 移除超时通知
                handler.removeCallbacks(timeoutRunnable);

                // List tyre data starts at offset 6, after the 0 sub-code.
                System.arraycopy(data, dataOffset + 1, tyrePack, 0, tyrePack.length);
                TyreInfoBean tyreInfoBean = parseTyreInfo(tyrePack);
                int distort = checkDistortion(tyreInfoBean);
                // Scores 0 and 1 are accepted and cached. A score of -2 leaves the old value
                // cached, marks the position and starts refresh polling so that a new reading is
                // requested.
                if (distort >= 0) {
                    errorPositions.remove(tyreInfoBean.getPosition());
                    // false means the tyre is not posted on its own; the whole list is posted
                    // below once the count is reached.
                    storeTyre(tyreInfoBean, false);
                    // 只有慢漏气时持续刷新
                    if (tyres.size() > 0 && tyres.onlyHasSlowLeak()) {
                        // run() sends REFRESH at most every 500 ms and reschedules itself while
                        // the cache holds only slow leaks.
                        refreshRunnable.run();
                    }
                    // Stops polling when neither a rejected position nor a slow-leak-only cache
                    // remains.
                    stopRefreshIfIdle();
                } else if (distort == -2) {//err
                    errorPositions.add(tyreInfoBean.getPosition());
                    // A rejected reading starts polling at once, still subject to the 500 ms
                    // limit.
                    refreshRunnable.run();
                }

                // Compares the number of cached positions, not the replies received in this round,
                // so positions cached earlier count too. Example: with 4 expected, a cache of 4
                // posts now, while a cache of 3 waits up to 1200 ms for the timeout.
                if (tyres.size() >= expectedTyreCount) {
                    // A copy is posted so subscribers do not see later in-place updates.
                    TyreInfoCollection<Integer, TyreInfoBean> copyTyres = new TyreInfoCollection<Integer, TyreInfoBean>();
                    copyTyres.putAll(tyres);
                    try {
                        // 有任意轮胎状态异常时发送报警
                        boolean hasAbnormalTyre = false;
                        for (Iterator<TyreInfoBean> iterator = copyTyres.values().iterator(); iterator.hasNext();) {
                            TyreInfoBean tyre = iterator.next();
                            // State 0 is treated as normal; any other state byte sends the alarm
                            // command without awaiting a reply.
                            if (tyre == null || tyre.getState() == 0) {
                                continue;
                            }
                            hasAbnormalTyre = true;
                            break;
                        }
                        if (hasAbnormalTyre) {
                            sendAlarmCommand(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new ObjectHolder(copyTyres));
                    notifyCompletion();
                } else {
                    // 防止轮胎漏发
                    handler.postDelayed(timeoutRunnable, 1200);
                }
            } else if (data.length == 8) {
                // Tyre count from byte 6, read unsigned.
                expectedTyreCount = data[dataOffset + 1] & 0xff;
                EventBus.getDefault().post(new TyreCountEvent());

                // While calibrating, the header starts a fresh round, so old readings and marks
                // are dropped before the new ones arrive.
                if (calibrating) {
                    errorPositions.clear();
                    tyres.clear();
                    stopRefreshIfIdle();
                }
                calibrating = false;
                if (expectedTyreCount <= 0) {
                    // With a zero count the live collection is posted, not a copy.
                    EventBus.getDefault().post(new ObjectHolder(tyres));
                    notifyCompletion();
                } else {
                    // 防止轮胎漏发
                    handler.postDelayed(timeoutRunnable, 1200);
                }
            }
        } else if (code != -1 && code != ((byte) 0xAA) && data.length >= 14) {
            // Single tyre data starts at offset 5, so its first byte is the position.
            System.arraycopy(data, 5, tyrePack, 0, tyrePack.length);
            TyreInfoBean tyreInfoBean = parseTyreInfo(tyrePack);
            int distort = checkDistortion(tyreInfoBean);
            if (distort >= 0) {
                errorPositions.remove(tyreInfoBean.getPosition());
                // true makes storeTyre post a copy and notify completion; a non-zero state also
                // sends the alarm command.
                if (storeTyre(tyreInfoBean, true)) {
                    sendAlarmCommand(null);
                }
                // 只有慢漏气时持续刷新
                if (tyres.size() > 0 && tyres.onlyHasSlowLeak()) {
                    refreshRunnable.run();
                }
                stopRefreshIfIdle();
            } else if (distort == -2) {//err
                errorPositions.add(tyreInfoBean.getPosition());
                refreshRunnable.run();
            }
        }

    }

    /**
     * 没有失真位置且不是只有慢漏气时，停止刷新任务
     */
    private void stopRefreshIfIdle() {
        // Any rejected position keeps polling.
        if (errorPositions.size() > 0) {
            return;
        }

        // A non-empty cache of only slow leaks keeps polling as well.
        if (tyres.size() > 0 && tyres.onlyHasSlowLeak()) {
            return;
        }
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * 检查是不是失真数据
     *
     * @param tyreInfoBean 待检查的轮胎
     * @return 是否是失真数据
     */
    private int checkDistortion(TyreInfoBean tyreInfoBean) {
        // Returns -1 for null, 0 to accept normally, -2 to reject as distorted, and 1 to accept a
        // deviation that has been seen repeatedly.
        if (tyreInfoBean == null) {
            return -1;
        }

        TyreInfoBean currentTyreBean = tyres.get(tyreInfoBean.getPosition());
        // A position with no cached tyre, or a reading that reports a fast or slow leak, is
        // accepted as it is.
        if (currentTyreBean == null || tyreInfoBean.isFastLeak() || tyreInfoBean.isSlowLeak()) {
            return 0;
        }

        // ID不一样 则跳过
        if (!tyreInfoBean.getSensorId().equals(currentTyreBean.getSensorId())) {
            return 0;
        }

        // 是不是需要重新读取胎压
        boolean airDistortion = false;
        // 胎压差值大于1
        if (Math.abs(currentTyreBean.getAirValue() - tyreInfoBean.getAirValue()) > 1) {
            currentTyreBean.setAirValueDistortCount(currentTyreBean.getAirValueDistortCount() + 1);
            airDistortion = true;
        }

        // 是不是需要重新读取温度
        boolean temperatureDistortion = false;
        if (Math.abs(currentTyreBean.getTemperatureValue() - tyreInfoBean.getTemperatureValue()) > 20) {
            currentTyreBean.setTemperatureValueDistortCount(currentTyreBean.getTemperatureValueDistortCount() + 1);
            temperatureDistortion = true;
        }

        if (airDistortion || temperatureDistortion) {
            // 经历过两轮或两轮以上，不再认为是失真数据
            if (currentTyreBean.getAirValueDistortCount() >= 2
                    || currentTyreBean.getTemperatureValueDistortCount() >= 2) {
                LogUtils.a("接受误报数据 ：" + tyreInfoBean);
                return 1;
            }
            LogUtils.w("误报数据 ：" + tyreInfoBean);
            return -2;
        } else {
            return 0;
        }
    }

    /**
     * 存储从传感器读取到的胎压信息
     */
    private boolean storeTyre(TyreInfoBean tyreInfoBean, boolean reply) {
        // 存储结果
        boolean result = false;
        // Returns true when the stored tyre has a non-zero state; handleData sends the alarm on
        // that result.
        if (tyreInfoBean != null) {
            // The put and the copy made for posting happen under the manager's lock.
            synchronized (this) {
                if (tyreInfoBean != null) {
                    // Replaces any cached tyre at the same position.
                    tyres.put(tyreInfoBean.getPosition(), tyreInfoBean);
                    result = (tyreInfoBean.getState() != 0);
                    if (reply) {
                        TyreInfoCollection<Integer, TyreInfoBean> copyTyres = new TyreInfoCollection<>();
                        copyTyres.putAll(tyres);
                        EventBus.getDefault().post(new ObjectHolder(copyTyres));
                        notifyCompletion();
                    }
                    AppLog.log(logTag, ">>>>>>>>>>>>>>>>>== aredy post tyres info ==<<<<<<<<<<<<<<<<<<<");
                }
            }
        }
        return result;
    }

    /**
     * 解析轮胎数据
     *
     * @param data 待解析数据
     * @return 解析完毕的结果，返回空则说明数据不合法
     */
    private TyreInfoBean parseTyreInfo(byte[] data) {
        // Pack layout: position, three sensor ID bytes, two air bytes, temperature, state. Any
        // length other than 8 gives null.
        if (data != null && data.length == 8) {
            TyreInfoBean tyreInfoBean = new TyreInfoBean();
            /** 位置 */
            int position = data[0] & 0xFF;

            tyreInfoBean.setPosition(position);

            /** ID */
            String sensorId = "0x" + HexUtils.toHex(data[1])
                    + HexUtils.toHex(data[2]) + HexUtils.toHex(data[3]);

            tyreInfoBean.setSensorId(sensorId);

            /** 气压值 */
            int airValue = data[4] << 8 & 0x300;
            airValue += data[5] & 0xff;

            float v = (float) DimensionScale.multiply(airValue, 0.025);
            // 四舍五入
            v = Float.parseFloat(CommonUtils.roundDecimal("" + v, 1));
            tyreInfoBean.setAirValue(v);
            tyreInfoBean.setAirPressure(CommonUtils.roundDecimal("" + v, 1));

            /** 温度 */
            int temperatureValue = data[6] & 0xff;
            // The temperature byte is offset by 50: 0x5A (90) gives 40, and 0 gives -50.
            temperatureValue -= 50;
            tyreInfoBean.setTemperature("" + temperatureValue);
            tyreInfoBean.setTemperatureValue(temperatureValue);
            // The state byte is stored as received; handleData and storeTyre treat 0 as normal.
            tyreInfoBean.setState(data[7]);

            return tyreInfoBean;
        }
        return null;
    }

    /**
     * 解析轮胎设置
     *
     * @param data 待解析数据
     * @return 解析完毕的结果，返回空则说明数据不合法
     */
    private SettingBean parseSettings(byte[] data) {
        SettingBean settingBean = null;
        // Needs at least 18 bytes. Max comes from offset 6, min from offset 7, and temperature
        // from the second-to-last byte minus 50, which is byte 16 of an 18-byte reply.
        if (data != null && data.length >= 18) {
            settingBean = new SettingBean();
            int offset = 6;
            // 气压上限
            settingBean.setMaxAirValue(data[offset] & 0xff);
            offset += 1;
            // 气压下限
            settingBean.setMinAirValue(data[offset] & 0xff);
            offset = data.length - 2;
            // 温度上限
            settingBean.setTpValue((data[offset]&0xff)-50);
        }
        return settingBean;
    }
    //</editor-fold>

    //<editor-fold desc="格式化胎压相关">

    /**
     * 获取气压单位
     *
     * @return 气压单位
     */
    public String getAirUnit() {
        // Bar unless a unit has been saved.
        return SPUtils.getInstance("preference").getString("PER_KEY_AP_UNIT", "Bar");
    }

    /**
     * 获取温度单位
     *
     * @return 获取温度单位
     */
    public String getTempUnit() {
        return SPUtils.getInstance("preference").getString("PER_KEY_TP_UNIT", "℃");
    }

    /**
     * 设置气压单位
     *
     * @param airUnit 气压单位
     */
    public void setAirUnit(String airUnit) {
        // Any other value is ignored, with no event and no completion call.
        if ("Bar".equals(airUnit) || "Psi".equals(airUnit)) {
            SPUtils.getInstance("preference").put("PER_KEY_AP_UNIT", airUnit);
            EventBus.getDefault().post(new UnitChangedEvent());
            // Also fires completionCallback, the same listener that handleData calls after new
            // data.
            notifyCompletion();
        }
    }

    /**
     * 设置温度单位
     *
     * @param tempUnit 温度单位
     */
    public void setTempUnit(String tempUnit) {
        if ("℃".equals(tempUnit) || "℉".equals(tempUnit)) {
            SPUtils.getInstance("preference").put("PER_KEY_TP_UNIT", tempUnit);
            EventBus.getDefault().post(new UnitChangedEvent());
            notifyCompletion();
        }
    }

    /**
     * 格式化胎压的数据
     *
     * @param data 待格式化的数据
     * @return 返回格式化后的数据
     */
    public String formatAirValueOf(TyreInfoBean data) {
        // Formats getAirValue through formatAirPressure; data must not be null.
        return formatAirPressure(data.getAirValue());
    }


    /**
     * 格式化胎压数据
     *
     * @param airPressure 原始胎压数据
     * @return 格式化后的胎压数据
     */
    public String formatAirPressure(float airPressure) {
        if ("Psi".equals(getAirUnit())) {
            // Psi is the stored value times 14.5, so 2.0 becomes 29.0.
            airPressure = (float) DimensionScale.multiply(airPressure, 14.5);
        }
        // Rounded to one decimal by CommonUtils.roundDecimal, working on the string form.
        return CommonUtils.roundDecimal("" + airPressure, 1);
    }

    /**
     * 格式化原始的温度数据
     *
     * @param data 待格式化的数据
     * @return 返回格式化后的数据
     */
    public String formatTemperatureOf(TyreInfoBean data) {
        if (data.getTemperature() != null) {
            // Parses the text temperature set by parseTyreInfo; a null temperature gives null.
            return formatTemperature(Integer.parseInt(data.getTemperature()));
        }
        return null;
    }

    /**
     * 格式化原始的温度数据
     *
     * @param temperature 原始温度数据
     * @return 格式化后的温度数据
     */
    public String formatTemperature(int temperature) {
        if ("℉".equals(getTempUnit())) {
            // Fahrenheit is t × 1.8 + 32, truncated toward zero: 25 gives 77, and -3 gives 26
            // (from 26.6).
            return CommonUtils.formatDoubleFixed(
                    (int) (DimensionScale.multiply(temperature, 1.8) + 32), 0, true);
        } else {
            // Celsius is formatted with no decimals.
            return CommonUtils.formatDoubleFixed(temperature, 0, true);
        }
    }
    //</editor-fold>

    public SettingBean getSetting() {
        return settingBean;
    }

    public void setSetting(SettingBean settingBean) {
        this.settingBean = settingBean;
    }

}
