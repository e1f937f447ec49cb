/*
 * Serial port that runs requests one at a time on a dedicated write thread and matches incoming
 * data against the request in flight. A read thread polls read() and passes each non-empty chunk
 * to a parse thread. That thread feeds the packet filter and can complete a waiting
 * UsbTransferTask, after which the queue advances on the write thread. currentRequest and
 * requestQueue are shared by the write, parse and timeout paths and are mostly changed under this
 * object's monitor. Connection events pass through requestListener: it starts the reader on
 * connect, and on disconnect it clears the queue, stops the reader and cancels the current
 * request.
 */
package mate.steel.com.t620.usb;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Deque;
import java.util.LinkedList;

import mate.steel.com.t620.transport.StateListener;

public class UsbRequestQueue extends UsbSerialPort implements TimeoutListener {
    /**
     * Pending requests in FIFO order. currentRequest is the one most recently taken from here, and
     * it stays set after finishing until something replaces or clears it.
     */
    private final Deque<Request> requestQueue = new LinkedList<>();
    private Thread readThread;
    private Request currentRequest;
    private PacketFilter packetFilter;
    private HandlerThread writeThread;
    Handler writeHandler;
    /**
     * Every user callback (start, completion, result and timeout) is posted here, so it runs on
     * the main thread.
     */
    Handler mainHandler=new Handler(Looper.getMainLooper());
    private HandlerThread parseThread;
    private Handler parseHandler;
    private StateListener requestListener;
    private StateListener listener;

    public UsbRequestQueue(final Context context, String action, final StateListener listener,
                           ConnectionStateListener connectionListener, boolean autoReconnect) {
        super(context, action, null, connectionListener, autoReconnect);
        writeThread = new HandlerThread("Usb_WriteThread");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        parseThread = new HandlerThread("parseThread");
        parseThread.start();
        parseHandler = new Handler(parseThread.getLooper());

        requestListener = new StateListener() {
            @Override
            public void onConnecting() {
                if (UsbRequestQueue.this.listener != null)
                    UsbRequestQueue.this.listener.onConnecting();
            }

            @Override
            public void onConnected() {
                // Once connected, the reader is (re)started before the caller is told.
                startReadThread();
                if (UsbRequestQueue.this.listener != null)
                    UsbRequestQueue.this.listener.onConnected();
            }

            @Override
            public void onConnectFailed() {
                if (UsbRequestQueue.this.listener != null)
                    UsbRequestQueue.this.listener.onConnectFailed();
                // Drops queued work on the write thread, including pending processNextRequest
                // calls and any armed timeouts.
                removeWriteCallbacks();
            }

            @Override
            public void onDisconnected() {
                synchronized (UsbRequestQueue.this) {
                    // Queued requests are dropped without callbacks; only the current one is
                    // cancelled below.
                    requestQueue.clear();
                }
                stopReadThread();
                if (currentRequest != null && !currentRequest.isFinished()) {
                    // onCancel runs before cancel so that a TimedRequest still counts as
                    // unfinished and delivers its timeout callback.
                    currentRequest.onCancel();
                    currentRequest.cancel();
                }
                if (UsbRequestQueue.this.listener != null) {
                    UsbRequestQueue.this.listener.onDisconnected();
                }
                removeWriteCallbacks();
            }
        };

        // The caller's listener is kept in a field and the wrapper requestListener is registered
        // instead, so the queue reacts to each connection event before forwarding it.
        this.listener = listener;
        setListener(requestListener);
    }

    private void removeWriteCallbacks() {
        if (writeHandler != null) {
            writeHandler.removeCallbacksAndMessages(null);
        }
    }

    public void setListener(PacketFilter packetFilter) {
        this.packetFilter = packetFilter;
    }

    private void startReadThread() {
        stopReadThread();
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug(">>>>>>>>>>>>>>开始读取数据<<<<<<<<<<<<");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The catch clears the flag: it is set again so the check below ends this reader.
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        final byte[] data = read();
                        // The 70 ms pause follows every read, empty or not, so the port is polled
                        // about every 70 ms plus the read time. An interrupt during the sleep
                        // throws, and the outer catch ends the loop.
                        Thread.sleep(70);
                        if (data == null || data.length < 1) continue;
                        // Parsing moves off the reader so a slow filter does not delay the next
                        // read. Chunks are handled in arrival order on the single parse thread.
                        parseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (packetFilter != null) {
                                    packetFilter.accept(data);
                                }
                                if (currentRequest instanceof UsbTransferTask) {
                                    final UsbTransferTask usbRequest = (UsbTransferTask) currentRequest;
                                    // Only a transfer task with a positive timeout is still
                                    // waiting here; one without a timeout was already finished
                                    // when it was written.
                                    if (usbRequest != null && usbRequest.timeout > 0) {
                                        synchronized (UsbRequestQueue.this) {
                                            // A task with no listener is completed by any chunk.
                                            // Otherwise only a chunk its listener accepts
                                            // completes it, and rejected chunks leave it waiting
                                            // for more data or for its timeout.
                                            if ((usbRequest.listener != null && usbRequest.listener.accept(data)) || usbRequest.listener == null) {
                                                currentRequest = null;
                                                if (!usbRequest.isFinished()) {
                                                    usbRequest.finish();
                                                    if (requestQueue.size() > 0) {
                                                        writeHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (currentRequest == null || currentRequest.isFinished())
                                                                    processNextRequest("read thread");
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLogger.debug(">>>>>>>>>>>>>>结束读取数据<<<<<<<<<<<<");
            }
        });
        readThread.setName("readDataThread");
        readThread.start();
    }

    private void stopReadThread() {
        try {
            if (readThread != null) readThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* 直接写给下位机，不进入队列 */
    public void writeDirect(final byte[] data) {
        try {
            if (data == null || data.length <= 0) return;
            // Posting to the write thread keeps direct writes from running at the same time as
            // queued ones, though they may still land while a transfer task waits for its reply.
            // Null or empty data is ignored, and nothing is written if the port is closed when the
            // post runs.
            writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (UsbRequestQueue.this.isOpen())
                        UsbRequestQueue.this.write(data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 创建写请求
    public UsbWriteTask newWriteRequest(byte[] data) {
        // Returns null for null data. The request is only attached, not queued, so the caller must
        // enqueue it.
        UsbWriteTask usbRequest = null;
        if (data != null) {
            usbRequest = new UsbWriteTask();
            usbRequest.data = data;
            usbRequest.attach(this);
        }
        return usbRequest;
    }

    // 创建读写请求，在写之后一起执行
    public UsbTransferTask newReadRequest(byte[] payload) {
        // A null payload gives null. Without a later setTimeout the task is finished as soon as it
        // is written, so waiting for a reply needs a positive timeout.
        UsbTransferTask usbRequest = null;
        if (payload != null) {
            usbRequest = new UsbTransferTask();
            usbRequest.payload = payload;
            usbRequest.attach(this);
        }
        return usbRequest;
    }

    // 将请求添加到队列中
    void enqueue(Request request) {
        // While the port is closed the request is dropped without being marked queued, so the same
        // object can be enqueued again later.
        if (!isOpen()) {
            AppLogger.info(">>>>>>>>>>>>>>设备未连接<<<<<<<<<<<<");
            return;
        }
        // Neither this queue nor Request clears queued, so each request object can be queued at
        // most once.
        if (request == null || request.queued) {
            return;
        }
        synchronized (this) {
            requestQueue.add(request);
            request.queued = true;
            AppLogger.info(">>>>>>>>>>>>>>mTaskQueue size = " + requestQueue.size());
            // Processing is started only when the queue is idle. A busy queue advances from the
            // running request's own completion path: a reply, a timeout, a cancel or the self call
            // in processNextRequest.
            if (currentRequest == null || currentRequest.isFinished()) {
                writeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processNextRequest("enqueue");
                    }
                });
            }
        }
    }

    // 取消请求，比如页面退出了，我们不想让请求再次执行
    void cancel(Request request) {
        synchronized (this) {
            if (request != null) {
                try {
                    requestQueue.remove(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When Request.cancel calls in, finished is already true, so this branch is
                // skipped and the idle check below schedules the next request.
                if (request == currentRequest && !currentRequest.isFinished()) {
                    currentRequest.finish();
                    currentRequest = null;
                }
            }
            // This also runs for a null request, so cancel(null) can restart an idle queue that
            // still has work.
            if (currentRequest == null || currentRequest.isFinished()) {
                if (requestQueue.size() > 0) {
                    writeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            processNextRequest("cancel last request");
                        }
                    });
                }
            }
        }
    }

    //执行下一个请求
    private void processNextRequest(String source) {
        // Runs on the write thread and holds the monitor while writing, so enqueue and the parse
        // thread wait until a write ends.
        synchronized (this) {
            try {
                if ((currentRequest != null && currentRequest.isFinished()) || currentRequest == null) {
                    AppLogger.debug(">>>>>>>>>>do next request form " + source);
                    currentRequest = requestQueue.poll();
                    if (currentRequest != null) {
                        // start is called before the write, so the start callback is posted and a
                        // timeout armed even if the write then fails.
                        currentRequest.start();
                        boolean needFinish = true;
                        if (currentRequest instanceof UsbTransferTask) {
                            final UsbTransferTask usbRequest = (UsbTransferTask) currentRequest;
                            boolean success = false;
                            if (isOpen()) {
                                success = write(usbRequest.payload);
                            }
                            // The result callback reports only the write. A failed or skipped
                            // write still lets the request finish and the queue move on, except
                            // for a transfer task with a timeout, which waits for that timeout. A
                            // transfer task with timeout 0 is finished at once, like a plain
                            // write.
                            notifyResult(usbRequest.callback, success);
                            needFinish = usbRequest.timeout <= 0;
                        } else if (currentRequest instanceof UsbWriteTask) {
                            final UsbWriteTask usbRequest = (UsbWriteTask) currentRequest;
                            boolean success = false;
                            if (isOpen()) {
                                success = write(usbRequest.data);
                            }
                            notifyResult(usbRequest.callback, success);
                        }
                        if (needFinish) {
                            currentRequest.finish();
                            // Recursion drains consecutive requests that need no reply: three
                            // plain writes in a row go three calls deep, and the reentrant monitor
                            // is taken again at each level.
                            processNextRequest("self");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyResult(final ResultCallback<Boolean> callback, final boolean success) {
        if (callback != null && mainHandler!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        }
    }

    @Override
    public void onTimeout(TimedRequest request) {
        synchronized (this) {
            if (currentRequest == request) {
                // Timeout runnables are posted on writeHandler, so this branch is the usual one
                // and runs the next request in place; calls from other threads post it instead.
                if (Looper.myLooper() == writeHandler.getLooper()) {
                    // TimedRequest finishes before calling in. With an empty queue nothing runs
                    // now, and the finished request stays current until the next enqueue finds it
                    // done.
                    if ((currentRequest == null || currentRequest.isFinished()) && requestQueue.size() > 0) {
                        processNextRequest("time out1");
                    }
                } else {
                    if ((currentRequest == null || currentRequest.isFinished()) && requestQueue.size() > 0) {
                        writeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                processNextRequest("time out2");
                            }
                        });
                    }
                }
            }
        }

    }
}
