package com.xforceplus.ultraman.oqsengine.sdk.facade.result;

/**
 * Stand-in for the store client's failure result: why a call did not fully succeed.
 */
public class ResultStatus {

    public enum OriginStatus {
        FAILED, HALF_SUCCESS, NOT_FOUND, CONFLICT
    }

    private final OriginStatus originCause;

    private final String message;

    public ResultStatus(OriginStatus originCause, String message) {
        this.originCause = originCause;
        this.message = message;
    }

    public OriginStatus getOriginCause() {
        return originCause;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return originCause + ": " + message;
    }
}
