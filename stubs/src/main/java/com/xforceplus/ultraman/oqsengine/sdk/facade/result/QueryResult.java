package com.xforceplus.ultraman.oqsengine.sdk.facade.result;

/**
 * Stand-in for the store client's failure result of a query.
 */
public class QueryResult extends ResultStatus {

    public QueryResult(OriginStatus originCause, String message) {
        super(originCause, message);
    }
}
