package com.xforceplus.ultraman.oqsengine.sdk.service.core;

/**
 * Stand-in for the store client's execution settings.
 */
public class ExecutionConfig {

    private final boolean legacy;

    public ExecutionConfig(boolean legacy) {
        this.legacy = legacy;
    }

    public boolean getLegacy() {
        return legacy;
    }
}
