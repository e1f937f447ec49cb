/*
 * Request that, once started, arms a timeout on the queue's write thread. If the request is still
 * unfinished when the delay expires, it is finished and its timeout callback is posted to the main
 * thread. The queue is then told through TimeoutListener so it can start the next request.
 * Finishing or cancelling first removes the pending timeout.
 */
package mate.steel.com.t620.usb;

import android.os.Handler;
import android.util.Log;

/***
 * 带超时的任务
 */
public class TimedRequest extends Request {
    private static final String TAG = "TimedRequest";
    long timeout;
    protected Handler handler;
    private Runnable timeoutRunnable;
    private TimeoutListener timeoutListener;
    private ResultCallback<Boolean> timeoutCallback;
    private Handler workHandler;

    TimedRequest() {

    }

    @Override
    Request attach(UsbRequestQueue connection) {
        // attach must be called with the queue before start so these handlers exist; without
        // workHandler no timeout is armed.
        workHandler = connection.writeHandler;
        handler = connection.mainHandler;
        timeoutListener = connection;
        return super.attach(connection);
    }

    protected void notifyTimeout() {
        if (handler != null && timeoutCallback != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timeoutCallback != null)
                        timeoutCallback.onResult(true);
                }
            });
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // This runs directly on the caller's thread rather than being posted. The queue's
        // disconnect path calls onCancel before cancel, so this check still sees the request as
        // unfinished.
        if (!isFinished() && timeoutCallback != null) {
            timeoutCallback.onResult(true);
        }
    }

    public TimedRequest setTimeoutCallback(ResultCallback<Boolean> timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
        return this;
    }

    //可设置任务带超时时间，超时时将自动跳过该任务，不设置则不进入超时列表
    public final void setTimeout(long timeoutMillis) {
        //已经进入timeOutList 则不能在设置超时时间
        if (timeoutRunnable != null)
            return;
        timeout = timeoutMillis;
        // Setting a timeout also enqueues the request. The call is ignored while the timeout
        // runnable exists, from the first armed start until it fires.
        super.enqueue();
    }


    @Override
    void start() {
        //带超时
        if (timeout > 0 && workHandler!=null) {
            // Removing first keeps a restarted request from having two timeouts pending.
            workHandler.removeCallbacks(timeoutRunnable);
            workHandler.postDelayed(getTimeoutRunnable(), timeout);
        } else {
            Log.w(TAG, ">>>>>>>>超时时间小于等于0，或未初始化<<<<<<<<<");
        }
        super.start();
    }

    private Runnable getTimeoutRunnable() {
        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        //执行超时，timeoutRunnable置为null
                        timeoutRunnable = null;
                        if (!isFinished()) {
                            // finish must come before onTimeout, because the queue only advances
                            // when the current request is already finished.
                            finish();
                            notifyTimeout();
                            if (timeoutListener != null) {
                                timeoutListener.onTimeout(TimedRequest.this);
                            }
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return timeoutRunnable;
    }

    @Override
    public void cancel() {
        if (workHandler != null) workHandler.removeCallbacks(timeoutRunnable);
        AppLogger.debug(">>>>>>>>>>>>cancel request");
        super.cancel();
    }

    @Override
    void finish() {
        super.finish();
        if (workHandler != null) workHandler.removeCallbacks(timeoutRunnable);
    }


}
