package com.brinevex.time.widgets;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

public class UIUpdater {

    public UIUpdater() {
        mHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * Static, so every UIUpdater instance shares one set of runnables. It is keyed by widget id,
     * so setting a runnable again for the same id replaces the earlier one.
     */
    public static SparseArray<Runnable> runnables = new SparseArray<>();

    void setWidgetRunnable(int widgetId, Runnable r) {
        runnables.put(widgetId, r);
    }

    void removeWidgetRunnable(int widgetId) {
        runnables.remove(widgetId);
    }

    void oneAndDoneRunnable(int postDelay, Runnable r) {
        mHandler.postDelayed(r, postDelay);
    }

    boolean hasRunnables() {
        return runnables.size() > 0;
    }

    private Handler mHandler;

    /**
     * Runs every registered runnable in key order, then reposts itself. isStarted is checked again
     * after the loop because a runnable may call stopUpdates, and that must end the cycle.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (isStarted) {
                for (int i = 0; i < runnables.size(); i++) {
                    int key = runnables.keyAt(i);
                    Runnable r = runnables.get(key);
                    r.run();
                }
                if (isStarted) {
                    mHandler.postDelayed(mStatusChecker, UPDATE_INTERVAL);
                }
            }
        }
    };

    private int UPDATE_INTERVAL = 1000;

    /**
     * Creates an UIUpdater object, that can be used to
     * perform UIUpdater() callbacks at a given interval
     * @param interval in milliseconds
     */
    public UIUpdater(int interval) {
        this();
        // Assigned after this(), so it overrides the 1000 ms default from the field initializer.
        UPDATE_INTERVAL = interval;
    }

    public boolean isStarted = false;

    /**
     * Starts running the registered widget runnables at the update interval.
     */
    public synchronized void startUpdates() {
        if (isStarted)
            return;
        isStarted = true;
        // The first pass runs at once on the calling thread. Later passes run on the main looper.
        mStatusChecker.run();
    }

    /**
     * Stops running the registered widget runnables.
     */
    public synchronized void stopUpdates() {
        // Removes a pending repost. Clearing the flag also stops a pass that is already running
        // from posting again.
        mHandler.removeCallbacks(mStatusChecker);
        isStarted = false;
    }
}
