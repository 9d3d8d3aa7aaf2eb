package com.xforceplus.ultraman.oqsengine.sdk.transactional.annotation;

/**
 * Stand-in for the store client's transaction propagation.
 */
public enum Propagation {
    REQUIRED, REQUIRES_NEW
}
