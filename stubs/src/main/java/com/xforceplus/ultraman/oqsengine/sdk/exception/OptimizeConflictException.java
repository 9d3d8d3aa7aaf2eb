package com.xforceplus.ultraman.oqsengine.sdk.exception;

/**
 * Stand-in for the store client's optimistic-lock conflict.
 */
public class OptimizeConflictException extends RuntimeException {
}
