package com.xforceplus.ultraman.oqsengine.sdk.facade.result;

/**
 * Stand-in for the store client's failure result of an update or replace.
 */
public class UpdateOneResult extends ResultStatus {

    public UpdateOneResult(OriginStatus originCause, String message) {
        super(originCause, message);
    }
}
