package com.xforceplus.ultraman.oqsengine.sdk.facade.result;

/**
 * Stand-in for the store client's failure result of a delete.
 */
public class DeleteOneResult extends ResultStatus {

    public DeleteOneResult(OriginStatus originCause, String message) {
        super(originCause, message);
    }
}
