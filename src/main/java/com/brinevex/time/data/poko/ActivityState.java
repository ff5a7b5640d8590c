package com.brinevex.time.data.poko;

/**
 * An activity's live state as the Dart app saves it; filled by Gson.
 */
public class ActivityState {
    private int activityId;
    /**
     * Gson fills fields by name, so these must match the Dart JSON keys.
     */
    private boolean isRunning;
    // Epoch milliseconds at which the running timer started
    private long startedAt;

    public int getActivityId() {
        return activityId;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public long getStartedAt() {
        return startedAt;
    }
}
