/*
 * Base unit of work for UsbRequestQueue, carrying finished, running and queued flags plus weakly
 * held start and completion callbacks. attach ties the request to a queue, and enqueue and cancel
 * then delegate to that queue. The queue calls start and finish, and each callback is posted to
 * the queue's main-thread handler.
 */
package mate.steel.com.t620.usb;

import java.lang.ref.WeakReference;

public abstract class Request {

    private boolean finished;
    boolean queued;
    /**
     * Because callbacks are held weakly, the caller must keep its own reference to each one, or it
     * may be cleared and silently skipped.
     */
    private WeakReference<ResultCallback<Boolean>> finishCallback;
    private UsbRequestQueue connection;
    private boolean running;
    private WeakReference<ResultCallback<Boolean>> startCallback;

    public Request() {

    }

    Request attach(UsbRequestQueue usbRequestQueue) {
        connection = usbRequestQueue;
        return this;
    }


    /**
     * 请求开始
     */
    public void setStartCallback(ResultCallback<Boolean> startCallback) {
        this.startCallback = new WeakReference<ResultCallback<Boolean>>(startCallback);
    }

    /**
     * 请求结束
     */
    public void setCompletionCallback(ResultCallback<Boolean> finishCallback) {
        // Held weakly, like the start callback.
        this.finishCallback = new WeakReference<ResultCallback<Boolean>>(finishCallback);
    }

    void start() {
        running = true;
        if (connection == null || (connection != null && connection.mainHandler==null) || startCallback == null || (startCallback!=null && startCallback.get() == null))
            return;
        connection.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (startCallback != null && startCallback.get() != null) {
                    startCallback.get().onResult(true);
                }
            }
        });
    }

    /**
     * 请求结束
     */
    synchronized private void notifyFinished() {
        // Only a request that was started gets a completion callback, so one cancelled while still
        // waiting in the queue never reports. running is cleared either way.
        if (running && connection != null && connection.mainHandler != null && finishCallback != null && finishCallback.get() != null) {
            connection.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (finishCallback != null && finishCallback.get() != null) {
                        finishCallback.get().onResult(true);
                    }
                }
            });
        }
        running = false;
    }

    /**
     * 任务完成
     */
    void finish() {
        // The finished flag makes finish and cancel take effect only once between them.
        if (!finished) {
            finished = true;
            notifyFinished();
        }
    }

    public void cancel() {
        if (!finished) {
            finished = true;
            // Needs attach to have run first. finished is set before this call, so if this is the
            // current request the queue already sees it as done and schedules the next one.
            connection.cancel(this);
            notifyFinished();
        }
    }

    final boolean isFinished() {
        return finished;
    }

    public void enqueue() {
        connection.enqueue(this);
    }

    public void onCancel() {
        // cancel callback
    }
}
