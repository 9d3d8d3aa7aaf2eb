package com.xforceplus.ultraman.oqsengine.sdk.lock;

/**
 * Stand-in for the store client's lock settings: whether to run in a new transaction, and how
 * long to wait for each lock.
 */
public class LockConfig {

    private final boolean openTrans;

    private final long timeoutMillis;

    public LockConfig(boolean openTrans, long timeoutMillis) {
        this.openTrans = openTrans;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * No transaction, 10 seconds' wait.
     */
    public static LockConfig getDefault() {
        return new LockConfig(false, 10_000);
    }

    public boolean getOpenTrans() {
        return openTrans;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
