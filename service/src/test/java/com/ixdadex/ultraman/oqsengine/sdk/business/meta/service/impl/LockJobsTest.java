/*
 * Checks that tryLock and tryLockGet hold every given id while the action runs and release them
 * all afterwards, even when the action throws, both with the default LockConfig and with one that
 * opens a transaction. free probes one id and counts an IllegalStateException as the id being
 * held.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.xforceplus.ultraman.oqsengine.sdk.lock.LockConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LockJobsTest extends FacadeFixture {

    /**
     * Unsorted, so the list equality checks also show that the action gets the ids in the order
     * given.
     */
    private final List<Long> ids = List.of(3L, 1L, 2L);

    private final LockConfig inTransaction = new LockConfig(true, 1000);

    /**
     * Whether another holder can take the id's lock now.
     */
    private boolean free(long id) {
        try {
            facade.tryLock(List.of(id), x -> { }, new LockConfig(false, 20));
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    @Test
    void tryLockRunsTheConsumerWhileHoldingEveryId() {
        for (LockConfig config : List.of(LockConfig.getDefault(), inTransaction)) {
            List<Long> seen = new ArrayList<>();
            facade.tryLock(ids, got -> {
                seen.addAll(got);
                // Inside the action no id may be free; this relies on the nested probe failing
                // while the outer call holds the id.
                assertTrue(ids.stream().noneMatch(this::free));
            }, config);
            assertEquals(ids, seen);
            // Every id can be locked again once the call returns.
            assertTrue(ids.stream().allMatch(this::free));
        }
        List<Long> seen = new ArrayList<>();
        facade.tryLock(ids, seen::addAll);
        assertEquals(ids, seen);
    }

    @Test
    void tryLockGetGivesTheMappersValueWithOrWithoutATransaction() {
        assertEquals(3, facade.<Integer>tryLockGet(ids, List::size));
        assertEquals(3, facade.<Integer>tryLockGet(ids, List::size, inTransaction));
        // The mapper's own answer proves the locks are held while it runs: anyMatch(free) over
        // three held ids gives false.
        assertFalse(facade.<Boolean>tryLockGet(ids, got -> ids.stream().anyMatch(this::free), inTransaction));
        assertTrue(ids.stream().allMatch(this::free));
    }

    @Test
    void anExceptionInTheActionComesBackAsItIsOrWrappedInATransaction() {
        // A single instance, so assertSame can check identity rather than type or message.
        IllegalArgumentException thrown = new IllegalArgumentException("no");
        for (LockConfig config : List.of(LockConfig.getDefault(), inTransaction)) {
            Executable lock = () -> facade.tryLock(ids, x -> {
                throw thrown;
            }, config);
            Executable lockGet = () -> facade.tryLockGet(ids, x -> {
                throw thrown;
            }, config);
            for (Executable action : List.of(lock, lockGet)) {
                Throwable caught = assertThrows(RuntimeException.class, action);
                // Without a transaction the exception comes out unchanged; with one, it is the
                // cause of the RuntimeException that is thrown.
                assertSame(thrown, config.getOpenTrans() ? caught.getCause() : caught);
                assertTrue(ids.stream().allMatch(this::free));
            }
        }
    }
}
