package com.miraren.vvpoll;

/**
 * The background-service record kept as JSON (Gson) in the default preferences under
 * "ServiceAvailability" (VVPollApp.getServiceAvailability/setServiceAvailability).
 * updatedAt is the start time of the last message download run, which the throttles compare
 * against; lastTriggerTime the last time a download broadcast was sent; name the yyyyMMdd of the
 * last day a run was reported; createdAt the start of the day a push last arrived; lastAccess the
 * number of message service runs.
 */
public class CacheRecord {
    public long createdAt = 0L;
    public long lastAccess = 0L;
    private String name = "";
    private long updatedAt = 0L;
    private long lastTriggerTime = 0L;

    public CacheRecord() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getLastTriggerTime() {
        return lastTriggerTime;
    }

    public void setLastTriggerTime(long lastTriggerTime) {
        this.lastTriggerTime = lastTriggerTime;
    }
}
