package com.xforceplus.ultraman.oqsengine.sdk.transactional;

import com.xforceplus.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import java.util.concurrent.Callable;

/**
 * Plain stand-in for the store client's transaction manager: the in-memory store keeps no
 * transactions, so the callable just runs.
 */
public class OqsTransactionManager {

    public <T> T transactionExecution(Propagation propagation, int timeout, String name,
                                      Class[] noRollbackFor, Class[] rollbackFor, Callable<T> callable) throws Exception {
        return callable.call();
    }
}
