package com.xforceplus.ultraman.oqsengine.sdk.lock.synchronizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's lock service: holds a lock per id, in this process.
 */
public class RemoteMultiLockSynchronizer {

    private final Map<Long, Object> holders = new HashMap<>();

    /**
     * Takes the id's lock for the holder, waiting while another holder has it.
     *
     * @return false where the wait ran out or was interrupted
     */
    public synchronized boolean acquire(Long id, Object holder, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (holders.containsKey(id) && holders.get(id) != holder) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
        holders.put(id, holder);
        return true;
    }

    public synchronized void release(Long id, Object holder) {
        if (holders.remove(id, holder)) {
            notifyAll();
        }
    }
}
