package com.xforceplus.ultraman.oqsengine.sdk.lock;

import com.xforceplus.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store client's lock on several ids at once.
 */
public class RemoteMultiLock {

    private final List<Long> ids;

    private final RemoteMultiLockSynchronizer synchronizer;

    private final LockConfig config;

    private final List<Long> held = new ArrayList<>();

    public RemoteMultiLock(List<Long> ids, RemoteMultiLockSynchronizer synchronizer, LockConfig config) {
        this.ids = ids;
        this.synchronizer = synchronizer;
        this.config = config;
    }

    /**
     * Takes every id's lock in the order given. Where one can't be had in the config's time, frees
     * those taken and throws.
     */
    public void lock() {
        for (Long id : ids) {
            if (!synchronizer.acquire(id, this, config.getTimeoutMillis())) {
                unlock();
                throw new IllegalStateException("lock on id [" + id + "] not taken in " + config.getTimeoutMillis() + " ms");
            }
            held.add(id);
        }
    }

    /**
     * Frees the locks this lock holds.
     */
    public void unlock() {
        held.forEach(id -> synchronizer.release(id, this));
        held.clear();
    }
}
