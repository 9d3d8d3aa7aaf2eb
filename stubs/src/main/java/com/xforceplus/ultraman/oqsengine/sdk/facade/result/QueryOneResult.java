package com.xforceplus.ultraman.oqsengine.sdk.facade.result;

/**
 * Stand-in for the store client's failure result of a find by id.
 */
public class QueryOneResult extends ResultStatus {

    public QueryOneResult(OriginStatus originCause, String message) {
        super(originCause, message);
    }
}
